/*
 * Checks the hold records of a DAC channel's timeline, in microseconds. Until setLength fixes a
 * hold, its end follows the clock; once fixed, even at length 0, the end stays put. The second
 * test runs a SingleValueSampler briefly. It then chains the sampler's record between two
 * SetValuesRecords in a CompositeRecord, checking lookups on either side of the hold's end.
 */
package com.sun.impngemulator.dac.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.impngemulator.dac.DACChannel;
import com.sun.impngemulator.dac.configuration.DACChannelProto;

import org.junit.Test;

/**
 * The hold records of a DAC channel's timeline, in microseconds.
 */
public class SingleValueRecordTest {

    @Test
    public void recordIsOpenEndedUntilSetLengthFixesIt() throws InterruptedException {
        SingleValueRecord record = new SingleValueRecord(7, 1000);
        Thread.sleep(3);
        long openEnd = record.getEndTime();
        // A hold started at 1000 µs and read at least 3 ms later has an open end of at least 1000
        // + 3000 = 4000.
        assertTrue(openEnd >= 4000);
        assertTrue(record.contains(openEnd));

        // A hold stopped at once has length 0, which must not reopen it.
        record.setLength(0);
        Thread.sleep(2);
        assertEquals(1000, record.getCurrentEndTime());
        assertTrue(record.contains(1000));
        // At length 0 the record covers only its start, 1000, and neither neighbour.
        assertFalse(record.contains(1001));
        assertFalse(record.contains(999));
    }

    @Test
    public void stoppedHoldEndsWhereTheNextRecordStarts() throws InterruptedException {
        DACChannel channel = new DACChannel(new DACChannelProto());
        SingleValueSampler sampler = new SingleValueSampler(channel, 2, 20);
        sampler.startSampling();
        Thread.sleep(2);
        sampler.stopSampling();
        long end = sampler.getRecord().getEndTime();
        Thread.sleep(2);
        // The end read just after stopping must stay the same 2 ms later.
        assertEquals(end, sampler.getCurrentEndTime());

        // The chain a conversion builds on underrun: buffer, hold, next buffer.
        CompositeRecord records = new CompositeRecord(new SetValuesRecord(new int[] {1, 2}, 0, 10));
        records.addRecord(sampler.getRecord());
        records.addRecord(new SetValuesRecord(new int[] {9}, end, 10));
        // One µs before end the chain gives 2, and one after it gives the following buffer's 9.
        assertEquals(2, records.getValue(end - 1));
        assertEquals(9, records.getValue(end + 1));
        // The last buffer holds one value at interval 10, so the chain ends at end + 10.
        assertEquals(end + 10, records.getEndTime());
        assertEquals(records.getEndTime() - records.getStartTime(), records.getLength());
    }
}
