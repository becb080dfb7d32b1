/*
 * Builds one DACChannel per prototype in a DACChannelsProto and exposes them. Each
 * setDACChannelsProto call appends to the channels already built, and getChannels returns the live
 * list, not a copy.
 */
package com.sun.impngemulator.dac.configuration;

import com.sun.impngemulator.dac.DACChannel;

import java.util.ArrayList;
import java.util.List;

public class DACChannelsConfiguration {

    private List<DACChannel> channels = new ArrayList<DACChannel>();

    public void setDACChannelsProto(DACChannelsProto proto) {
        for (DACChannelProto channelProto : proto.getChannels()) {
            channels.add(new DACChannel(channelProto));
        }
    }

    public void start() {
    }

    public List<DACChannel> getChannels() {
        return channels;
    }

}
