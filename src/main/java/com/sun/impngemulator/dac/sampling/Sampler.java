/*
 * Produces a Record over time on its own schedule, started and stopped by DACChannel.
 */
package com.sun.impngemulator.dac.sampling;

public interface Sampler {

    public abstract Record getRecord();

    public abstract void startSampling();

    public abstract void stopSampling();

    public abstract long getCurrentEndTime();

}
