/*
 * Exercises the ADC bridge that the device calls, against the sample device that each test
 * rebuilds first, so events printed by earlier tests are never awaited. Results come back as
 * return codes or as event lines on standard output. Acquisition and monitoring therefore start an
 * operation, wait for its event line, and only then collect data. One test walks ADC 0 through
 * lookup, open, read, acquisition, monitoring and close. The others check that every channel reads
 * its input, that -1 config fields match anything, and that a pending one-shot read can be
 * cancelled once.
 */
package com.sun.impngemulator.adc;

import static com.sun.impngemulator.adc.SampleDevice.awaitEvent;
import static com.sun.impngemulator.adc.SampleDevice.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The device's ADC calls on the sample device (ADC 0: resolution 8, interval 1000; ADC 1:
 * channel 1, resolution 12, interval 2000, sampling time 20).
 */
public class ADCBridgeTest {

    @Before
    public void start() throws Exception {
        SampleDevice.start();
    }

    /**
     * Scans the bridge's channels in list order for an exact name match and returns null when none
     * matches, so a misspelt name fails later with a NullPointerException.
     */
    private static ADCChannel channel(String name) {
        for (ADCChannel channel : ADCBridge.getChannels()) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        return null;
    }

    @Test
    public void deviceListsOpensReadsAcquiresAndMonitorsAChannel() throws Exception {
        assertEquals(1, ADCBridge.getIdFromU8Name("ADC 1".getBytes("UTF-8")));
        // This is ADC 1's configuration from the class comment, with converter 0.
        assertEquals(1, ADCBridge.getIdFromConfig(0, 1, 12, 2000, 20));
        // Splitting the space-separated list gives two entries, matching the two sample channels.
        assertEquals(2, ADCBridge.getAdcList().split(" ").length);
        int handle = ADCBridge.openChannelById(0);
        // While the first handle is held, opening ADC 0 again by name returns -20 rather than a
        // handle.
        assertEquals(-20, ADCBridge.openChannelByName("ADC 0".getBytes("UTF-8")));
        assertEquals("ADC 0", new String(ADCBridge.getU8Name(handle), "UTF-8"));
        // Resolution 8 gives a maximum of 2^8 - 1 = 255.
        assertEquals(255, ADCBridge.getMaxValue(handle));
        assertEquals(3300, ADCBridge.getMVRef(handle));
        // The interval 500 replaces the configured 1000.
        assertEquals(0, ADCBridge.setSamplingInterval(handle, 500));
        assertEquals(500, ADCBridge.getSamplingInterval(handle));

        // The input is set on the emulator side, and read then fetches it through the device's
        // start, event, finish sequence.
        channel("ADC 0").setCurrentValue(42);
        assertEquals(42, read(handle));

        // Two samples are acquired, and the type 0 event with value 2 must arrive before
        // readSamples collects them.
        assertEquals(0, ADCBridge.startAcquisition(handle, 2, false));
        awaitEvent("ADC event: type 0, handle " + handle + ", value 2");
        assertArrayEquals(new int[] {42, 42}, ADCBridge.readSamples(handle, 2));
        assertEquals(0, ADCBridge.stopAcquisition(handle));
        // A second stop returns -15, the same code as a second cancel of a one-shot read.
        assertEquals(-15, ADCBridge.stopAcquisition(handle));

        // With the input held at 42, outside the range 100 to 200, a type 1 event is awaited.
        assertEquals(0, ADCBridge.startMonitoring(handle, 100, 200));
        awaitEvent("ADC event: type 1, handle " + handle + ", value 0");
        assertArrayEquals(new int[] {0, 42, 1}, ADCBridge.getMonitoringEvent(handle));
        assertEquals(0, ADCBridge.stopMonitoring(handle));

        ADCBridge.closeChannel(handle);
        // After closing, the handle names no channel, so getU8Name gives null.
        assertNull(ADCBridge.getU8Name(handle));
        // Reopening ADC 0 by its full configuration hands back the same handle number.
        assertEquals(handle, ADCBridge.openChannelByConfig(0, 0, 8, 1000, 10));
    }

    @Test
    public void everyChannelDeliversItsInputFromTheStart() throws Exception {
        for (ADCChannel channel : ADCBridge.getChannels()) {
            int handle = ADCBridge.openChannelById(channel.getId());
            // The input is set right after opening, so the first read must already deliver 7.
            channel.setCurrentValue(7);
            assertEquals(channel.getName(), 7, read(handle));
            ADCBridge.closeChannel(handle);
        }
    }

    @Test
    public void wildcardsOfAConfigMatchAnyValue() {
        int handle = ADCBridge.openChannelByConfig(-1, 1, -1, -1, -1);
        assertEquals(channel("ADC 1").getHandle(), handle);
        // The channel keeps ADC 1's configured interval of 2000.
        assertEquals(2000, ADCBridge.getSamplingInterval(handle));
    }

    @Test
    public void cancellingAOneShotReadIsOk() {
        int handle = ADCBridge.openChannelById(1);
        // Starting a five-sample read returns -5, as read expects for one sample; the first cancel
        // returns 0, and a repeated cancel returns -15.
        assertEquals(-5, ADCBridge.getValuesStart(handle, 5));
        assertEquals(0, ADCBridge.getValuesCancel(handle));
        assertEquals(-15, ADCBridge.getValuesCancel(handle));
        ADCBridge.closeChannel(handle);
    }
}
