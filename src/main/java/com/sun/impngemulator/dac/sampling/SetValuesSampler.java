/*
 * Plays one fixed buffer of values on a channel. The constructor creates its SetValuesRecord and
 * charges its memory to the channel, and a thread then sleeps for the record's nominal length.
 * When the sleep ends, or stopSampling cuts it short and the record is trimmed to the time played,
 * the thread reports the sample count through DACBridge and calls samplingFinished.
 */
package com.sun.impngemulator.dac.sampling;

import com.sun.impngemulator.dac.DACBridge;
import com.sun.impngemulator.dac.DACChannel;

import java.util.concurrent.TimeUnit;

public class SetValuesSampler implements Sampler {

    private final DACChannel channel;
    private final SetValuesRecord record;
    private SamplingThread samplingThread;

    public SetValuesSampler(DACChannel channel, int[] values, long timeStart,
            int samplingInterval) {
        this.channel = channel;
        record = new SetValuesRecord(values, timeStart, samplingInterval);
        channel.increaseUsedMemory(record.getUsedMemory());
    }

    public Record getRecord() {
        return record;
    }

    public void startSampling() {
        samplingThread = new SamplingThread();
        samplingThread.start();
    }

    public void stopSampling() {
        samplingThread.interrupt();
    }

    public long getCurrentEndTime() {
        return record.getCurrentEndTime();
    }

    private class SamplingThread extends Thread {

        @Override
        public void run() {
            long timerLength = record.getLength();
            long timerBegin = System.nanoTime() / 1000;
            try {
                TimeUnit.MICROSECONDS.sleep(timerLength);
            } catch (InterruptedException e) {
                long timerEnd = System.nanoTime() / 1000;
                record.setLength(timerEnd - timerBegin);
            }
            // Runs after an interrupt as well, so a cancelled setting still reports the samples it
            // played.
            DACBridge.dispatchDACEvent(channel.getHandle(), record.getNumOfSamples());
            channel.samplingFinished();
        }
    }
}
