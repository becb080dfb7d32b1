/*
 * Read-side view of one span of channel output: its time bounds and length, the value at a given
 * time, the memory it holds, and a debug print.
 */
package com.sun.impngemulator.dac.sampling;

public interface Record {

    public abstract boolean contains(long time);

    public abstract int getValue(long time);

    public abstract int getLastValue();

    public abstract long getLength();

    public abstract long getStartTime();

    public abstract long getEndTime();

    public abstract long getCurrentEndTime();

    public abstract int getUsedMemory();

    public abstract void print();
}
