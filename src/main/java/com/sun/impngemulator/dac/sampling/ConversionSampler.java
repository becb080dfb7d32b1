/*
 * Plays a stream of value buffers with a double buffer: one buffer plays while the next, supplied
 * through updateConversion, waits. A background thread turns each buffer into a SetValuesRecord,
 * sleeps for its length, reports the sample count through DACBridge, then moves to the queued
 * buffer. When no buffer is ready, it records a single-value gap and waits. Every part goes into
 * one CompositeRecord. The thread ends only when stopSampling interrupts it, and then it calls
 * samplingFinished on the channel.
 */
package com.sun.impngemulator.dac.sampling;

import com.sun.impngemulator.dac.DACBridge;
import com.sun.impngemulator.dac.DACChannel;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ConversionSampler implements Sampler {

    private final DACChannel channel;
    private final long timeStart;
    private final int samplingInterval;
    private volatile CompositeRecord records;
    /**
     * True until the thread plays its first buffer, which then replaces the constructor's
     * placeholder instead of following it.
     */
    private boolean fakeRecord = true;
    /**
     * Part now playing; null until the thread starts its first buffer, and getCurrentEndTime falls
     * back to timeStart until then.
     */
    private volatile Record currentRecord;
    private SamplingThread samplingThread;
    /**
     * Buffer to play next, with nextBuffer queued behind it; both are guarded by this sampler's
     * monitor.
     */
    private int[] currentBuffer;
    private int[] nextBuffer;
    private volatile long timerBegin = -1;

    /**
     * With first set, 7 values split into halves of 3 and 4, the second already queued. A
     * one-value buffer keeps just that value, and an empty one becomes a single 0, because
     * copyOfRange pads with zeros.
     */
    public ConversionSampler(DACChannel channel, int[] firstBuffer,
            long timeStart, int samplingInterval, boolean first) {
        this.channel = channel;
        this.timeStart = timeStart;
        this.samplingInterval = samplingInterval;
        if (!first) {
            currentBuffer = firstBuffer;
        } else if (firstBuffer.length > 1) {
            int midIndex = firstBuffer.length / 2;
            currentBuffer = Arrays.copyOfRange(
                    firstBuffer, 0, midIndex);
            nextBuffer = Arrays.copyOfRange(
                    firstBuffer, midIndex, firstBuffer.length);
        } else {
            currentBuffer = Arrays.copyOfRange(firstBuffer, 0, 1);
        }

        // Placeholder so getRecord has something to report before the thread runs; the first real
        // part also starts at timeStart.
        Record firstRecord = new SetValuesRecord(currentBuffer, timeStart,
                samplingInterval);
        records = new CompositeRecord(firstRecord);
    }

    @Override
    public Record getRecord() {
        return records;
    }

    @Override
    public void startSampling() {
        samplingThread = new SamplingThread();
        samplingThread.setName("Conversion Sampler Thread");
        samplingThread.start();
    }

    @Override
    public void stopSampling() {
        samplingThread.interrupt();
    }

    @Override
    public long getCurrentEndTime() {
        Record currentRecord = this.currentRecord;
        if (currentRecord == null) {
            return timeStart;
        }
        return currentRecord.getCurrentEndTime();
    }

    /**
     * Called through DACChannel.conversionContinue. If the thread is waiting with no buffer, these
     * values play next and the thread is woken; otherwise they replace any buffer already queued.
     */
    public synchronized void updateConversion(int[] values) {
        if (currentBuffer == null) {
            currentBuffer = values;
            notifyAll();
        } else {
            nextBuffer = values;
        }
    }

    private class SamplingThread extends Thread {

        @Override
        public void run() {
            while (true) {
                synchronized (ConversionSampler.this) {
                    // No buffer has arrived, so output holds the last value as a single-value part
                    // for as long as the wait lasts.
                    if (currentBuffer == null) {
                        SingleValueRecord record = new SingleValueRecord(
                                currentRecord.getLastValue(),
                                currentRecord.getEndTime());
                        channel.increaseUsedMemory(record.getUsedMemory());
                        currentRecord = record;
                        timerBegin = System.nanoTime() / 1000;
                        boolean interrupted = false;
                        try {
                            while (currentBuffer == null) {
                                ConversionSampler.this.wait();
                            }
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                        // The gap's measured wait in microseconds becomes its length, and the gap
                        // is appended whether the wait ended with data or with an interrupt.
                        record.setLength(System.nanoTime() / 1000 - timerBegin);
                        records.addRecord(record);
                        if (interrupted) {
                            break;
                        }
                    }
                }

                SetValuesRecord currentRecord;
                // The first buffer replaces the placeholder and starts at timeStart; later ones
                // start where the previous part ended.
                if (fakeRecord) {
                    fakeRecord = false;
                    currentRecord = new SetValuesRecord(currentBuffer,
                            timeStart, samplingInterval);
                    records.resetRecords(currentRecord);
                } else {
                    currentRecord = new SetValuesRecord(currentBuffer,
                            ConversionSampler.this.currentRecord.getEndTime(),
                            samplingInterval);
                    records.addRecord(currentRecord);
                }
                channel.increaseUsedMemory(currentRecord.getUsedMemory());
                // This local shadows the field, so the new part is made visible to
                // getCurrentEndTime only here.
                ConversionSampler.this.currentRecord = currentRecord;

                long timerLength = currentRecord.getLength();
                timerBegin = System.nanoTime() / 1000;
                try {
                    // Sleeping for the buffer's nominal length stands for playing it. An interrupt
                    // trims the part to the time actually played and leaves the loop without
                    // dispatching an event.
                    TimeUnit.MICROSECONDS.sleep(timerLength);
                } catch (InterruptedException e) {
                    currentRecord.setLength(System.nanoTime() / 1000 - timerBegin);
                    break;
                }
                // Reports the channel handle and the number of samples played through DACBridge.
                DACBridge.dispatchDACEvent(channel.getHandle(),
                        currentRecord.getNumOfSamples());

                // Moves to the queued buffer; if none is queued, currentBuffer becomes null and
                // the next pass waits.
                synchronized (ConversionSampler.this) {
                    currentBuffer = nextBuffer;
                    nextBuffer = null;
                }
            }
            channel.samplingFinished();
        }
    }
}
