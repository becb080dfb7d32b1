/*
 * Holds one DAC channel's static settings. Each numeric setter parses its string with
 * Integer.parseInt, so a non-numeric string throws NumberFormatException. The maximum value has no
 * setter. It is recomputed whenever the resolution or minimum changes, so either setter order
 * gives the same result.
 */
package com.sun.impngemulator.dac.configuration;

import com.sun.impngemulator.dac.DACChannel;

public class DACChannelProto {

    /**
     * Stays UNDEFINED_ID until setId is called.
     */
    private int id = DACChannel.UNDEFINED_ID;
    private String name = "";
    private int converterNumber;
    private int channelNumber;
    private int resolution;
    private int minValue;
    /**
     * Written only by updateMaxValue.
     */
    private int maxValue;
    private int samplingInterval;
    private int minimumSamplingInterval;
    private int vRefValue;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setConverterNumber(String converterNumber) {
        this.converterNumber = Integer.parseInt(converterNumber);
    }

    public int getConverterNumber() {
        return converterNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = Integer.parseInt(channelNumber);
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setResolution(String resolution) {
        this.resolution = Integer.parseInt(resolution);
        updateMaxValue();
    }

    public int getResolution() {
        return resolution;
    }

    public void setMinValue(String minValue) {
        this.minValue = Integer.parseInt(minValue);
        updateMaxValue();
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setSamplingInterval(String samplingInterval) {
        this.samplingInterval = Integer.parseInt(samplingInterval);
    }

    public int getSamplingInterval() {
        return samplingInterval;
    }

    public void setMinimumSamplingInterval(String minimumSamplingInterval) {
        this.minimumSamplingInterval = Integer.parseInt(minimumSamplingInterval);
    }

    public int getMinimumSamplingInterval() {
        return minimumSamplingInterval;
    }

    public void setVRefValue(String vRefValue) {
        this.vRefValue = Integer.parseInt(vRefValue);
    }

    public int getVRefValue() {
        return vRefValue;
    }

    /**
     * Spans 2^resolution codes starting at minValue: resolution 10 with minimum 0 gives 0 + 1024 -
     * 1 = 1023, and with minimum -512 it gives 511.
     */
    private void updateMaxValue() {
        // Math.pow returns a double, and the int cast turns values of 2^31 and above into
        // Integer.MAX_VALUE.
        maxValue = minValue + (int) Math.pow(2, resolution) - 1;
    }
}
