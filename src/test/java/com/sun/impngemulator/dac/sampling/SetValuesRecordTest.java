package com.sun.impngemulator.dac.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A played values array on a DAC channel's timeline, in microseconds.
 */
public class SetValuesRecordTest {

    @Test
    public void recordCutShortCoversOnlyWhatWasPlayed() {
        SetValuesRecord record = new SetValuesRecord(new int[] {5, 9}, 10000, 1000);
        record.setLength(5000);
        assertEquals(12000, record.getEndTime());
        assertTrue(record.contains(11500));

        record.setLength(500);
        assertEquals(10500, record.getEndTime());
        assertFalse(record.contains(11500));
        assertEquals(5, record.getLastValue());
        record.print(); // no whole sample played
    }

    /** 2,500,000 values at 1000 µs last 2,500 s, more microseconds than an int holds. */
    @Test
    public void longRecordKeepsItsLength() {
        assertEquals(2500000000L, new SetValuesRecord(new int[2500000], 0, 1000).getLength());
    }
}
