/*
 * Collects channel prototypes in insertion order; getChannels returns the live list, so callers
 * see later additions.
 */
package com.sun.impngemulator.dac.configuration;

import java.util.ArrayList;
import java.util.List;

public class DACChannelsProto {

    private List<DACChannelProto> channels = new ArrayList<DACChannelProto>();

    public void addChannel(DACChannelProto channel) {
        channels.add(channel);
    }

    public List<DACChannelProto> getChannels() {
        return channels;
    }

}
