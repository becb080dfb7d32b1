package com.sun.impngemulator.dac.sampling;

import java.text.MessageFormat;

/**
 * Holds one value from timeStart. Until setLength it is open-ended and grows with the wall-clock
 * time since construction; afterwards it covers timeStart to timeStart plus the length.
 */
public class SingleValueRecord implements Record {

    private final int value;
    private final long timeStart;
    private final long timerBegin;
    /**
     * -1 while open-ended. 0 is a valid length, for a hold stopped at once.
     */
    private volatile long length = -1;

    public SingleValueRecord(int value, long timeStart) {
        this.value = value;
        this.timeStart = timeStart;
        this.timerBegin = System.nanoTime() / 1000; // microseconds
    }

    @Override
    public boolean contains(long time) {
        return time >= timeStart && time <= getEndTime();
    }

    @Override
    public int getValue(long time) {
        return value;
    }

    @Override
    public int getLastValue() {
        return value;
    }

    @Override
    public long getLength() {
        long length = this.length;
        return length >= 0 ? length : System.nanoTime() / 1000 - timerBegin;
    }

    /**
     * Fixes the length in microseconds; the next record starts at the new end time.
     */
    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public long getStartTime() {
        return timeStart;
    }

    @Override
    public long getEndTime() {
        return timeStart + getLength();
    }

    @Override
    public long getCurrentEndTime() {
        return getEndTime();
    }

    @Override
    public int getUsedMemory() {
        // One int sample, counted like a SetValuesRecord sample.
        return 4;
    }

    @Override
    public void print() {
        System.out.println(MessageFormat.format(
                "Record: type = SingleValueRecord, timeStart = {0}, length = {1}, " +
                "timeEnd = {2}, value = {3}",
                timeStart, getLength(), getEndTime(), value));
    }
}
