/*
 * Presents a series of consecutive records as one record that runs from the first part's start to
 * the last part's end. ConversionSampler appends a part per buffer and per idle gap, and can
 * replace every part with resetRecords. Lookups search the parts oldest first, and the
 * copy-on-write list lets readers on other threads iterate while the sampler thread appends.
 */
package com.sun.impngemulator.dac.sampling;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompositeRecord implements Record {

    private final List<Record> records = new CopyOnWriteArrayList<Record>();
    private volatile Record firstRecord;
    private volatile Record lastRecord;
    /**
     * Counts parts given to addRecord and resetRecords; the constructor leaves it at 0.
     */
    private volatile int usedMemory;

    public CompositeRecord(Record firstRecord) {
        records.add(firstRecord);
        this.firstRecord = firstRecord;
        this.lastRecord = firstRecord;
    }

    @Override
    public boolean contains(long time) {
        // Checks only the outer bounds, read from the current first and last parts, so the span
        // widens as parts are added.
        return time >= firstRecord.getStartTime()
                && time <= lastRecord.getEndTime();
    }

    @Override
    public int getValue(long time) {
        for (Record record : records) {
            if (record.contains(time)) {
                return record.getValue(time);
            }
        }
        // Reached when the time falls inside no part, such as a time past the end.
        return lastRecord.getLastValue();
    }

    @Override
    public int getLastValue() {
        return lastRecord.getLastValue();
    }

    @Override
    public long getLength() {
        // Sums the part lengths instead of taking end minus start; the two agree when each part
        // starts where the one before ended.
        long length = 0;
        for (Record record : records) {
            length += record.getLength();
        }
        return length;
    }

    @Override
    public long getEndTime() {
        return lastRecord.getEndTime();
    }

    @Override
    public long getStartTime() {
        return firstRecord.getStartTime();
    }

    @Override
    public long getCurrentEndTime() {
        // The live end comes from the newest part alone.
        return lastRecord.getCurrentEndTime();
    }

    public void addRecord(Record record) {
        records.add(record);
        lastRecord = record;
        usedMemory += record.getUsedMemory();
    }

    /**
     * Drops every part, the initial one included, and starts over from the given record.
     */
    public void resetRecords(Record firstRecord) {
        this.firstRecord = firstRecord;
        this.lastRecord = firstRecord;
        records.clear();
        records.add(firstRecord);
        usedMemory = firstRecord.getUsedMemory();
    }

    @Override
    public void print() {
        System.out.println("Record: type = CompositeRecord:");
        for (int index = 0; index < records.size(); index++) {
            System.out.print("    Record " + index + ": ");
            records.get(index).print();
        }
    }

    @Override
    public int getUsedMemory() {
        return usedMemory;
    }
}
