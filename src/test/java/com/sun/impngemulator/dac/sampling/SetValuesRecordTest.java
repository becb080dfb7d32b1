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
    }
}
