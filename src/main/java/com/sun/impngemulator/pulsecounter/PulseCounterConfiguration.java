package com.sun.impngemulator.pulsecounter;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The utility class that defines the PulseCounter configuration
 *
 *
 */
public class PulseCounterConfiguration {
    /**
     * The Invalid pulse counter handle constant
     */

    public final static int INVALID_HANDLE = 0;
    /**
     * The Undefined counter id
     */
    public static final int UNDEFINED_ID = -1;
    /**
     * The counter the default config value presents by -1
     */
    public static final int CONFIG_DEFAULT_VALUE = -1;

    /**
     * -1 means not configured. A counter is bound on open only when both port and pin are defined.
     */
    public static final int UNDEFINED_PIN_NUMBER = -1;
    public static final int UNDEFINED_PORT_NUMBER = -1;
    // The counter handles counter
    private static final AtomicInteger HANDLES_COUNTER = new AtomicInteger(1);
    // счетчики
    private HashMap<Integer, PulseCounter> counters = new HashMap<Integer, PulseCounter>();


    public void add(PulseCounter counter) {
            // The counter is static and starts at 1, so handles are unique across all
            // configurations and never equal INVALID_HANDLE (0).
            int handle = HANDLES_COUNTER.getAndIncrement();
        counter.setHandle(handle);
        counters.put(handle, counter);
    }

    /**
     * A new array each call, in HashMap order.
     */
    public PulseCounter[] getCounters() {
        Collection<PulseCounter> values = counters.values();
        return values.toArray(new PulseCounter[values.size()]);
    }

    /**
     * Return counters map
     * @return
     */
    public HashMap<Integer, PulseCounter> getCountersMap() {
        // The live map, which the bridge reads directly.
        return counters;
    }
}
