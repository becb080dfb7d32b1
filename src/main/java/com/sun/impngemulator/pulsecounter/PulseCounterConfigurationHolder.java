package com.sun.impngemulator.pulsecounter;

/**
 * An utility class that allows sharing pulse counter capabilities configuration through JME.
 *
 *
 */
public class PulseCounterConfigurationHolder {


    private PulseCounterConfiguration configuration;

    public PulseCounterConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Set this before handing the holder over; the bridge and the panel each copy the reference
     * once.
     */
    public void setConfiguration(PulseCounterConfiguration configuration) {
        this.configuration = configuration;
    }
}
