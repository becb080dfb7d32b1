package com.sun.impngemulator.adc;

import com.sun.impngemulator.IMPNGEmulator;
import com.sun.impngemulator.IMPNGEmulatorTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The sample device for the ADC and DAC tests, as main builds it. The host's
 * event bridge prints one line per event, so the events are read back from standard output.
 */
public class SampleDevice {

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static int seen;

    static {
        System.setOut(new PrintStream(new FilterOutputStream(System.out) {
            @Override
            public void write(int b) throws IOException {
                super.write(b);
                OUT.write(b);
            }
        }, true));
    }

    /**
     * Builds the sample device; events printed before are not awaited.
     */
    public static IMPNGEmulator start() throws Exception {
        IMPNGEmulator emulator = IMPNGEmulatorTest.start();
        seen = OUT.size();
        return emulator;
    }

    /**
     * Waits up to five seconds for the next event printed as this line.
     */
    public static void awaitEvent(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        int index;
        while ((index = OUT.toString().indexOf(line + System.lineSeparator(), seen)) < 0) {
            assertTrue("no event " + line, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        seen = index + line.length();
    }

    /**
     * Reads one sample of an open ADC channel as the device does: start, event, finish.
     */
    public static int read(int handle) throws InterruptedException {
        seen = OUT.size();
        assertEquals(-5, ADCBridge.getValuesStart(handle, 1));
        awaitEvent("ADC event: type 0, handle " + handle + ", value 1");
        return ADCBridge.getValuesFinish(handle)[0];
    }
}
