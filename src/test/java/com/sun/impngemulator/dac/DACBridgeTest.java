/*
 * Exercises the DAC bridge that the device calls, against a freshly started sample device. Written
 * output plays in the background. Tests therefore wait both for the printed access event of type
 * 9301 and, through awaitValue, for the channel's current value to reach the last value written.
 * One test walks DAC 1 through lookup, open, value writes, a conversion and close. Another writes
 * the whole memory budget, and the last feeds an unknown handle to several calls.
 */
package com.sun.impngemulator.dac;

import static com.sun.impngemulator.adc.SampleDevice.awaitEvent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.impngemulator.adc.SampleDevice;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The device's DAC calls on the sample device (DAC 0: resolution 8, interval 1000; DAC 1:
 * channel 1, resolution 10, interval 500); DAC status codes: OK 0, BUSY 1, INVALID_STATE 2,
 * WOULD_BLOCK 3.
 */
public class DACBridgeTest {

    @Before
    public void start() throws Exception {
        SampleDevice.start();
    }

    /**
     * Polls every 10 ms, up to 500 times (about five seconds), then asserts, so a value never
     * reached fails showing the last one seen.
     */
    private static void awaitValue(DACChannel channel, int value) throws InterruptedException {
        for (int i = 0; i < 500 && channel.getCurrentValue() != value; i++) {
            Thread.sleep(10);
        }
        assertEquals(value, channel.getCurrentValue());
    }

    @Test
    public void deviceOpensSetsValuesConvertsAndCloses() throws Exception {
        assertEquals(2, DACBridge.getDacList().split(" ").length);
        // The lookup by "dac 1" in lower case still finds id 1.
        assertEquals(1, DACBridge.getIdFromName("dac 1".getBytes("UTF-8")));
        int handle = DACBridge.getHandleFromName("DAC 1".getBytes("UTF-8"));
        DACChannel channel = DACBridge.getChannelByHandle(handle);
        // The first open returns OK and the handle; opening again by name returns only BUSY.
        assertArrayEquals(new int[] {0, handle}, DACBridge.openById(1));
        assertArrayEquals(new int[] {1}, DACBridge.openByName("DAC 1".getBytes("UTF-8")));
        assertEquals("DAC 1", new String(DACBridge.getName(handle), "UTF-8"));
        // Resolution 10 gives 2^10 - 1 = 1023.
        assertEquals(1023, DACBridge.getMaxValue(handle));
        assertEquals(3300, DACBridge.getMVRefValue(handle));
        assertEquals(0, DACBridge.setSamplingInterval(handle, 200));
        assertEquals(200, DACBridge.getSamplingInterval(handle));

        // While the three values play, setValuesStart returns WOULD_BLOCK; the event's data 3
        // matches the count written, and the channel ends on the last value, 3.
        assertEquals(3, DACBridge.setValuesStart(handle, new int[] {1, 2, 3}));
        awaitEvent("device access event: type 9301, handle " + handle + ", data 3");
        awaitValue(channel, 3);
        assertEquals(0, DACBridge.setValuesFinish(handle));
        // One hundred thousand values are still playing, so finish keeps returning WOULD_BLOCK
        // until a cancel returns OK; after that, finish returns OK.
        assertEquals(3, DACBridge.setValuesStart(handle, new int[100000]));
        assertEquals(3, DACBridge.setValuesFinish(handle));
        assertEquals(0, DACBridge.setValuesCancel(handle));
        assertEquals(0, DACBridge.setValuesFinish(handle));

        // Each conversion write, two values and then one, gets its own event with that count, and
        // the channel ends on 6.
        assertEquals(0, DACBridge.startConversion(handle, new int[] {4, 5}, false));
        awaitEvent("device access event: type 9301, handle " + handle + ", data 2");
        assertEquals(0, DACBridge.updateConversion(handle, new int[] {6}));
        awaitEvent("device access event: type 9301, handle " + handle + ", data 1");
        awaitValue(channel, 6);
        assertEquals(0, DACBridge.stopConversion(handle));
        // With the conversion already stopped, a second stop returns INVALID_STATE.
        assertEquals(2, DACBridge.stopConversion(handle));

        assertEquals(0, DACBridge.close(handle));
        // Closing an already closed handle returns 1, which the class comment lists as BUSY.
        assertEquals(1, DACBridge.close(handle));
        // Reopening by configuration with -1 wildcards hands back the same handle.
        assertArrayEquals(new int[] {0, handle}, DACBridge.openFromConfig(0, 1, -1, -1));
    }

    /** Values of the whole memory budget drop the older output; the current value still plays. */
    @Test
    public void currentValueAfterTheOldestOutputIsDropped() throws Exception {
        int handle = DACBridge.getHandleFromName("DAC 1".getBytes("UTF-8"));
        Thread.sleep(500);
        assertEquals(3, DACBridge.setValuesStart(handle, new int[] {1}));
        // Polls until the single value has played and finish returns OK, so the large write starts
        // on an idle channel.
        while (DACBridge.setValuesFinish(handle) != 0) {
            Thread.sleep(5);
        }
        int[] values = new int[2500000];
        Arrays.fill(values, 2);
        values[values.length - 1] = 9;
        assertEquals(3, DACBridge.setValuesStart(handle, values));
        // Right after the 2,500,000 values start, the current value is still their first value, 2.
        assertEquals(2, DACBridge.getChannelByHandle(handle).getCurrentValue());
        assertEquals(0, DACBridge.setValuesCancel(handle));
    }

    @Test
    public void unknownHandleGivesTheErrorCode() {
        // Handle -7 was never issued: these calls return INVALID_STATE, getSamplingInterval
        // returns -1, and getName returns an empty array rather than null.
        assertEquals(2, DACBridge.close(-7));
        assertEquals(2, DACBridge.setValuesStart(-7, new int[] {1}));
        assertEquals(2, DACBridge.stopConversion(-7));
        assertEquals(-1, DACBridge.getSamplingInterval(-7));
        assertEquals(0, DACBridge.getName(-7).length);
    }
}
