/*
 * Maps a fixed array of values onto time, one value per sampling interval starting at timeStart.
 * Its length is values times interval unless setLength stores a shorter measured span.
 * getCurrentEndTime follows wall-clock progress since construction, capped at that nominal length.
 */
package com.sun.impngemulator.dac.sampling;

import java.text.MessageFormat;

public class SetValuesRecord implements Record {

    private final long timeStart;
    /**
     * Taken at construction, so live progress is counted from when the record was created.
     */
    private final long timerBegin;
    private final int[] values;
    private final int samplingInterval;
    /**
     * 0 means no measured length has been stored.
     */
    private volatile long length = 0;

    public SetValuesRecord(int[] values, long timeStart, int samplingInterval) {
        this.values = values;
        this.timeStart = timeStart;
        this.samplingInterval = samplingInterval;
        this.timerBegin = System.nanoTime() / 1000; // microseconds
    }

    @Override
    public boolean contains(long time) {
        // A cancel or stop cuts the span short at the measured length.
        return time >= timeStart
                && time <= getEndTime();
    }

    @Override
    public long getLength() {
        // Nominal length, e.g. 100 values × 50 µs = 5000. The long cast keeps the product from
        // overflowing int.
        return length != 0 ? length : (long) values.length * samplingInterval;
    }

    /**
     * A measured 0 is stored, but it reads back as the nominal length because getLength treats 0
     * as unset.
     */
    public void setLength(long length) {
        // Lengths at or above the nominal length are ignored.
        if (length < (long) values.length * samplingInterval) {
            this.length = length;
        }
    }

    @Override
    public long getEndTime() {
        return timeStart + getLength();
    }

    @Override
    public int getLastValue() {
        // At a full length, getEndTime maps to an index equal to the value count, which the clamp
        // in getValue turns into the final value.
        return getValue(getEndTime());
    }

    @Override
    public long getStartTime() {
        return timeStart;
    }

    @Override
    public int getValue(long time) {
        // With interval 50, timeStart + 120 gives index 2; times at or past the end clamp to the
        // last value.
        int index = (int) ((time - timeStart) / samplingInterval);
        if (index >= values.length) {
            index = values.length - 1;
        }
        return values[index];
    }

    @Override
    public long getCurrentEndTime() {
        // With 100 values at 50 µs, 1200 µs after creation gives timeStart + 1200, and anything
        // past 5000 stays at timeStart + 5000.
        long currentTime = Math.min(System.nanoTime() / 1000 - timerBegin,
                (long) values.length * samplingInterval);
        return timeStart + currentTime;
    }

    @Override
    public int getUsedMemory() {
        // Four bytes per int value.
        return values.length * 4;
    }

    public int getNumOfSamples() {
        // Counts whole intervals played; a trimmed length of 130 at interval 50 counts 2.
        return (int) (getLength() / samplingInterval);
    }

    @Override
    public void print() {
        long sum = 0;
        int num = (int) (getLength() / samplingInterval);
        for (int index = 0; index < num; index++) {
            sum += values[index];
        }
        // A record cut short within its first interval has no whole sample to average.
        int avgValue = num > 0 ? (int) (sum / num) : 0;

        System.out.println(MessageFormat.format(
                "Record: type = SetValuesRecord, timeStart = {0}, length = {1}, " +
                "timeEnd = {2}, mean value = {3}, first value = {4}, " +
                "last value = {5}, num of samples = {6}, interval = {7}",
                timeStart, getLength(), getEndTime(), avgValue, values[0], getLastValue(),
                num, samplingInterval));
    }
}
