package com.sun.impngemulator.dac.sampling;

import com.sun.impngemulator.dac.DACChannel;

/**
 * Holds one value from timeStart while the channel is idle. It runs no thread, dispatches no
 * events and never calls samplingFinished.
 */
public class SingleValueSampler implements Sampler {

    private final SingleValueRecord record;

    public SingleValueSampler(DACChannel channel, int value, long timeStart) {
        record = new SingleValueRecord(value, timeStart);
        // Counted against the channel budget like the other samplers' records.
        channel.increaseUsedMemory(record.getUsedMemory());
    }

    public Record getRecord() {
        return record;
    }

    /**
     * Nothing to start: the record grows with time on its own.
     */
    public void startSampling() {
    }

    /**
     * Fixes the record's length at once, so the channel can start the next record at its end.
     */
    public void stopSampling() {
        record.setLength(record.getLength());
    }

    public long getCurrentEndTime() {
        return record.getCurrentEndTime();
    }
}
