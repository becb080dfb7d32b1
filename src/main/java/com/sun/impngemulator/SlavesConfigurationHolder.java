package com.sun.impngemulator;

/**
 * An utility class that allows sharing the I2C and SPI slaves configuration through JME.
 */
public class SlavesConfigurationHolder {

    private SlavesConfiguration configuration;

    public SlavesConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Set this before handing the holder over; the bridge and the tab each read it when they
     * start.
     */
    public void setConfiguration(SlavesConfiguration configuration) {
        this.configuration = configuration;
    }
}
