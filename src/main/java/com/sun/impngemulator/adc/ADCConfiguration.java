package com.sun.impngemulator.adc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration class to handle the list of configured ADC channels.
 *
 */
public class ADCConfiguration {

    /**
     * Keyed by each configuration's own hashCode(), so adding a configuration whose hash equals an
     * earlier one replaces that entry.
     */
    private Map<Integer, ADCChannelConfiguration> channelConfigs = new HashMap<Integer, ADCChannelConfiguration>();

    /**
     * Add a new channel configuration.
     *
     * @param channelConfig new channel configuration
     */
    public void add( ADCChannelConfiguration channelConfig ) {
        channelConfigs.put( channelConfig.hashCode(), channelConfig );
    }

    /**
     * Get a list of all channel configurations.
     *
     * @return unmodifiable collection of all channel configurations
     */
    public Collection<ADCChannelConfiguration> getChannelConfigurations() {
        // The view is backed by the map, so configurations added later appear in it, but callers
        // cannot change it.
        return Collections.unmodifiableCollection( channelConfigs.values() );
    }

    /**
     * Get configuration of a single channel.
     *
     * @param configHashCode hash code of channel configuration instance to get
     * @return channel configuration object
     */
    public ADCChannelConfiguration getChannelConfiguration( int configHashCode ) {
        // Returns null when no configuration was added under this hash code.
        return channelConfigs.get( configHashCode );
    }
}
