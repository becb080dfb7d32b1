package com.sun.impngemulator.pulsecounter;

import com.sun.impngemulator.GpioBridge;
import com.sun.impngemulator.Pin;
import com.sun.impngemulator.PinChangeValueListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Pulse counter Bridge class.
 *
 *
 */
public class PulseCounterBridge {
    // The configuration holder for this Bridge
    private PulseCounterConfiguration configuration;

    /**
     * The static instance reference for native methods
     */
    static PulseCounterBridge INSTANCE;

    // Used to transmit async data to native code
    // The int array contains 2 fields - event type and pulse counter handle.
    private ArrayBlockingQueue<int[]> queue = new ArrayBlockingQueue<int[]>(100);

    // The counters with notifications enabled (PulseCounterHandle -> PulseCounter)
    private ConcurrentHashMap<Integer, PulseCounter> counterNotificators = new ConcurrentHashMap<Integer, PulseCounter>();

    // pin<->counter bindings
    private HashMap<Integer, PinCounterBinder> pinCounterBinders = new HashMap<Integer, PinCounterBinder>();

    /**
     * Static and set through setGpioBridge; only start uses it, while the other methods go through
     * GpioBridge.INSTANCE.
     */
    private static GpioBridge gpioBridge;
    // The event id on exceeding counter value
    private static final int EVENT_COUNTER_REACHED_LIMIT = 1;
    /**
     * -1, distinct from INVALID_HANDLE (0) and from real handles, which start at 1.
     */
    private static final int BUSY = -1;

    private List<PulseCounterBindingListener> pulseCounterBindingListeners = new ArrayList<PulseCounterBindingListener>();


    /**
     * Each construction replaces the static INSTANCE that every static method below goes through,
     * so the last bridge built is the one they reach.
     */
    public PulseCounterBridge() {
        INSTANCE = this;
    }


    /**
     * Starts the bridge.
     */
    public void start() {
        // setGpioBridge must run before this. Only value changes matter for counting, so the other
        // callbacks are left empty.
        gpioBridge.getPinsPorts().addPinChangeListener(new PinChangeValueListener() {

            public void pinTriggerChanged(int pinHandle, int newTrigger) {
            }

            public void pinDirectionChanged(int pinHandle, int direction) {
            }

            public void pinOutputModeChanged(int pinHandle, boolean outputMode) {
            }

            public void pinValueChanged(int pinHandle, boolean value) {
                // The binder lock is held for the whole scan, so bind and unbind cannot change the
                // map during iteration.
                synchronized (pinCounterBinders) {
                    Iterator<Map.Entry<Integer, PinCounterBinder>> iterator = pinCounterBinders.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, PinCounterBinder> entry = iterator.next();
                        PinCounterBinder binder = entry.getValue();
                        // The loop does not stop at the first match, so every binder on this pin
                        // is checked.
                        if (pinHandle == binder.getPinHandle()) {
                            // Called on every change of the pin, even for counters that are not
                            // counting, because it advances the binder's remembered level.
                            if (binder.isPulseFormed(value)) {
                                // counterValueChanged ignores counters not registered by
                                // startCounting, so pulses before then are lost.
                                PulseCounterBridge.counterValueChanged(entry.getKey());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The method sets the configuration taken from the holder
     * @param configurationHolder
     */
    public void setConfiguration(PulseCounterConfigurationHolder configurationHolder) {
        // The configuration is taken once; a later replacement in the holder is not seen here.
        this.configuration = configurationHolder.getConfiguration();
    }

    public void setGpioBridge(GpioBridge bridge) {
        PulseCounterBridge.gpioBridge = bridge;
    }

    /**
     * @return contfiguretion
     */
    public PulseCounterConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Add the pin binding listener
     * @param listener
     */
    public void addPulseCounterBindingListener(PulseCounterBindingListener listener) {
        pulseCounterBindingListeners.add(listener);
    }

    /**
     * remove the pin binding listener
     * @param listener
     */
    public void removePulseCounterBindingListener(PulseCounterBindingListener listener) {
        pulseCounterBindingListeners.remove(listener);
    }

    /**
     * Fire the pin binding changed event
     * @param handle
     */
    private void firePulseCounterBindingChanged(int handle) {
        // bind and unbind call this outside the binder lock, so listeners run without holding it.
        for (PulseCounterBindingListener listener : pulseCounterBindingListeners) {
            listener.bindingChanged(handle);
        }
    }


    /**
     * An active binding wins. Otherwise the counter's configured pin is used if both port and pin
     * are defined, and null is returned when there is neither.
     */
    public Pin getBoundPin(PulseCounter counter) {
        Integer pinHandle = null;
        synchronized (pinCounterBinders) {
            PinCounterBinder binder = pinCounterBinders.get(counter.getHandle());
            if (binder != null) {
                pinHandle = binder.getPinHandle();
            }
        }
        if (pinHandle != null) {
            return GpioBridge.INSTANCE.getPinsPorts().getPin(pinHandle);
        } else if (counter.getPinNumber() != PulseCounterConfiguration.UNDEFINED_PIN_NUMBER && 
                counter.getPortNumber() != PulseCounterConfiguration.UNDEFINED_PORT_NUMBER){
            return GpioBridge.INSTANCE.getPinsPorts().getPinByPortPinNumbers(counter.getPortNumber(),
                    counter.getPinNumber());
        }
        return null;
    }
    
     /**
     * return counter name by counter handle
     * @param counterHandle - in parameter with counter handle
     * @return name counter
     */
    public static String getPulseCounterNameByHandle(int counterHandle) {
        PulseCounter counter = INSTANCE.getConfiguration().getCountersMap().get(counterHandle);
        if (counter != null) {
            return counter.getName();
        }
        return null;
    }

    /**
     * Returns the counter id  by counter hadnle
     * @param counterHandle
     * @return
     */
    public static int getPulseCounterIdByHandle(int counterHandle) {
        PulseCounter counter = INSTANCE.getConfiguration().getCountersMap().get(counterHandle);
        if (counter != null) {
            return counter.getId();
        }
        return PulseCounterConfiguration.UNDEFINED_ID;
    }

    /**
     * return counter handle by name
     * @param counterName - the name of counter
     * @return handle counter
     */
    public static int getPulseCounterHandleByName(String counterName) {
        // Returns INVALID_HANDLE (0) when no name matches, and BUSY (-1) when the counter is
        // already open or its configured pin is busy. A counter with a configured port and pin is
        // bound to it with direction 0; one without opens with no binding.
        PulseCounter counter = null;
    
        PulseCounter[] counters = INSTANCE.getConfiguration().getCounters();
        for (int i = 0; i < counters.length; i++) {
            // Counters come from a HashMap, so if names repeat, which one matches is not defined.
            if (counters[i].getName().equals(counterName)) {
                counter = counters[i];
                break;
            }
        }
        if (counter == null) {
            return PulseCounterConfiguration.INVALID_HANDLE;
        } else {
            if (!counter.setOpen(true)) {
                return BUSY;
            }
            if (counter.getPinNumber() != PulseCounterConfiguration.UNDEFINED_PIN_NUMBER && 
                counter.getPortNumber() != PulseCounterConfiguration.UNDEFINED_PORT_NUMBER) {
                int res = bind(counter.getHandle(), counter.getPortNumber(), counter.getPinNumber(), counter.getType(), 0);
                if (res == GpioBridge.INVALID_HANDLE) {
                    // The open flag is cleared on failure so a later attempt can claim the counter
                    // again.
                    counter.setOpen(false);
                    return PulseCounterConfiguration.INVALID_HANDLE;
                } else if (res == GpioBridge.BUSY) {
                    counter.setOpen(false);
                    return BUSY;
                }
            }
            return counter.getHandle();
        }
    }

    /**
     * return counter handle by id
     * @param counterID - in parameter with counter ID
     * @return handle counter
     */
    public static int getPulseCounterHandleById(int counterID) {
        // Negative ids are rejected before the scan, so UNDEFINED_ID (-1) never matches a counter
        // left without an id.
        if (counterID < 0) {
            return PulseCounterConfiguration.INVALID_HANDLE;
        }
        PulseCounter counter = null;
    
        PulseCounter[] counters = INSTANCE.getConfiguration().getCounters();
        for (int i = 0; i < counters.length; i++) {
            if (counters[i].getId() == counterID) {
                counter = counters[i];
                break;
            }
        }
        if (counter == null) {
            return PulseCounterConfiguration.INVALID_HANDLE;
        } else {
            if (!counter.setOpen(true)) {
                return BUSY;
            }
            if (counter.getPinNumber() != PulseCounterConfiguration.UNDEFINED_PIN_NUMBER 
                && counter.getPortNumber() != PulseCounterConfiguration.UNDEFINED_PORT_NUMBER) {
                int res = bind(counter.getHandle(), counter.getPortNumber(), counter.getPinNumber(), counter.getType(), 0);
                if (res == GpioBridge.INVALID_HANDLE) {
                    counter.setOpen(false);
                    return PulseCounterConfiguration.INVALID_HANDLE;
                } else if (res == GpioBridge.BUSY) {
                    counter.setOpen(false);
                    return BUSY;
                }
            }
            return counter.getHandle();
        }
    }

        /**
     * bind pulse counter to given Pin
     * @param pulseCounterNumber - in parameter - number of Pulse Counter
     * @param portNumber - in parameter - number of port
     * @param pinNumber - in parameter - pin number
     * @param type - in parameter (0==TYPE_FALLING_EDGE_ONLY,  1==TYPE_NEGATIVE_PULSE,  2==TYPE_POSITIVE_PULSE,
     * 3==TYPE_RISING_EDGE_ONLY, all other values invalid)
     * @param direction - in parameter - pin direction
     * @return handle counter
     */
    public static int bindPulseCounterWithPin(int pulseCounterNumber, int portNumber, int pinNumber, int type, int direction) {
        // A pulseCounterNumber of -1 matches any counter of the given type, the first in map
        // order. Unlike the lookup methods, binding is always attempted here.
        PulseCounter counter = null;

        PulseCounter[] counters = INSTANCE.getConfiguration().getCounters();
        for (int i = 0; i < counters.length; i++) {
            if ((counters[i].getNumber() == pulseCounterNumber || pulseCounterNumber == -1) && counters[i].getType() == type) {
                counter = counters[i];
                break;
            }
        }
        if (counter == null) {
            return PulseCounterConfiguration.INVALID_HANDLE;
        } else {
            if (!counter.setOpen(true)) {
                return BUSY;
            }
            // The caller's port and pin are used unless both are passed as -1, in which case the
            // counter's configured pin stands in.
            if (counter.getPinNumber() != PulseCounterConfiguration.UNDEFINED_PIN_NUMBER && 
                counter.getPortNumber() != PulseCounterConfiguration.UNDEFINED_PORT_NUMBER &&
                portNumber == PulseCounterConfiguration.UNDEFINED_PORT_NUMBER &&
                pinNumber == PulseCounterConfiguration.UNDEFINED_PIN_NUMBER) {                
                portNumber = counter.getPortNumber();
                pinNumber = counter.getPinNumber();
            }
            int res = bind(counter.getHandle(), portNumber, pinNumber, type, direction);
            if (res == GpioBridge.INVALID_HANDLE) {
                counter.setOpen(false);
                return PulseCounterConfiguration.INVALID_HANDLE;
            } else if (res == GpioBridge.BUSY) {
                counter.setOpen(false);
                return BUSY;
            }
            return counter.getHandle();
        }
    }
    
    /**
     * Bind pulse counter to GPIO pin
     * @param pulseCounterHandle -  Pulse Counter handle
     * @param portNumber -  Pin port number
     * @param pinNumber -  Pin number
     * @param type - Pulse Counter detection type
     * @param direction - Pin direction
     * @return pin handle, 0 if the pin is invalid or -1 if it is busy
     */
    private static int bind(int pulseCounterHandle, int portNumber, int pinNumber, int type, int direction) {
        int pinHandle;
        // Opening the pin and storing the binder happen under the lock the pin listener holds, so
        // a pin change never sees a half-made binding.
        synchronized (INSTANCE.pinCounterBinders) {
            pinHandle = openPin(portNumber, pinNumber, type, direction);
            if (pinHandle == GpioBridge.INVALID_HANDLE || pinHandle == GpioBridge.BUSY) {
                return pinHandle;
            }
            // The binder is seeded with the pin's current level, so the first change is judged
            // against the real level.
            boolean pinValue = GpioBridge.getPinValue(pinHandle);
            PinCounterBinder binder = new PinCounterBinder(pinHandle, type, pinValue);
            INSTANCE.pinCounterBinders.put(pulseCounterHandle, binder);
        }
        INSTANCE.firePulseCounterBindingChanged(pulseCounterHandle);
        return pinHandle;
    }

    /**
     * When the counter has no binder the map is left as is, but listeners are still notified.
     */
    private static void unbind(int pulseCounterHandle) {
        synchronized (INSTANCE.pinCounterBinders) {
            PinCounterBinder binder = INSTANCE.pinCounterBinders.get(pulseCounterHandle);
            if (binder != null) {
                int pinHandle = binder.getPinHandle();
                INSTANCE.pinCounterBinders.remove(pulseCounterHandle);
                // The pin is closed only after its binder is removed, so the pin listener no
                // longer matches it.
                GpioBridge.pinClose(pinHandle);
            }
        }
        INSTANCE.firePulseCounterBindingChanged(pulseCounterHandle);
    }
    
   private static int openPin(int portNumber, int pinNumber, int type, int direction) {
        // trigger flag passed to the pin open call
        int isrFlag = Pin.JAVACALL_TRIGGER_NONE;
        // Maps counter type to the trigger flag: falling edge 1, rising edge 2, and both edges 3
        // for the two pulse types, since a pulse needs both edges seen. Any other type leaves 0.
        switch (type) {
            case PulseCounter.TYPE_FALLING_EDGE_ONLY: // falling
                isrFlag = Pin.JAVACALL_TRIGGER_FALLING_EDGE;
                break;
            case PulseCounter.TYPE_NEGATIVE_PULSE: // both
            case PulseCounter.TYPE_POSITIVE_PULSE:
                isrFlag = Pin.JAVACALL_TRIGGER_BOTH_EDGES;
                break;
            case PulseCounter.TYPE_RISING_EDGE_ONLY:
                isrFlag = Pin.JAVACALL_TRIGGER_RISING_EDGE;
                break;
        }
        Pin pin = GpioBridge.INSTANCE.getPinsPorts().getPinByPortPinNumbers(portNumber, pinNumber);
        if (pin == null) {
            return GpioBridge.INVALID_HANDLE;
        }
        // Any direction other than 2 is forced to 0, so only those two values reach the pin open
        // call.
        if (direction != 2) {
            direction = 0;
        } 
        // Returns 0 when no such pin exists; bind treats 0 as invalid and -1 as busy.
        return GpioBridge.pinOpenWithParams(portNumber, pinNumber, direction, 0, isrFlag, pin.getValue());
    }
    
    /**
     * The method return handle puls couner by its number
     * @param pulseCounterNumber the number of counter to select
     * @param type the counter type
     * @return
     */
    public static int getPulseCounterHandleByNumber(int pulseCounterNumber, int type) {
        PulseCounter counter = null;

        // Matches the same way as bindPulseCounterWithPin but binds only to the configured pin.
        PulseCounter[] counters = INSTANCE.getConfiguration().getCounters();
        for (int i = 0; i < counters.length; i++) {
            if ((counters[i].getNumber() == pulseCounterNumber || pulseCounterNumber == -1) && counters[i].getType() == type) {
                counter = counters[i];
                break;
            }
        }
        if (counter == null) {
            return PulseCounterConfiguration.INVALID_HANDLE;
        } else {
            if (!counter.setOpen(true)) {
                return BUSY;
            }
            if (counter.getPinNumber() != PulseCounterConfiguration.UNDEFINED_PIN_NUMBER &&
                    counter.getPortNumber() != PulseCounterConfiguration.UNDEFINED_PORT_NUMBER) {
                int res = bind(counter.getHandle(), counter.getPortNumber(), counter.getPinNumber(), counter.getType(), 0);
                if (res == GpioBridge.INVALID_HANDLE) {
                    counter.setOpen(false);
                    return PulseCounterConfiguration.INVALID_HANDLE;
                } else if (res == GpioBridge.BUSY) {
                    counter.setOpen(false);
                    return BUSY;
                }
            }
            return counter.getHandle();
        }
    }

    /**
     * return current counter value by pulseCounterHandle
     * @param pulseCounterHandle in parameter
     * @return value counter
     */
    public static int getPulseCounterValue(final int pulseCounterHandle) {
        PulseCounter counter = INSTANCE.getConfiguration().getCountersMap().get(pulseCounterHandle);
        if (counter != null) {
            return counter.getValue();
        }
        // -1 for an unknown handle.
        return PulseCounterConfiguration.CONFIG_DEFAULT_VALUE;
    }

    /**
     * the fucntion closed pulse counter by pulseCounterHandle
     * @param pulseCounterHandle in parameter
     */
    public static void close(int pulseCounterHandle) {
        PulseCounter counter = INSTANCE.getConfiguration().getCountersMap().get(pulseCounterHandle);
        if (counter != null) {
            // The binding is removed before the open flag is cleared, so a new open cannot bind
            // while the old pin is still held.
            unbind(pulseCounterHandle);
            counter.setOpen(false);
        }
    }

    /**
     * the function starts the counting and periodically send notifications
     * @param pulseCounterHandle in parameter for identification counter
     * @param pulseCounterLimit in parameter with value counter limit
     */
    public static void startCounting(int pulseCounterHandle, int pulseCounterLimit) {
        PulseCounter counter = INSTANCE.getConfiguration().getCountersMap().get(pulseCounterHandle);
        if (counter != null) {
            // reset the counter values
            counter.setValue(0);
            counter.setLimit(pulseCounterLimit);
            // Only counters registered here are incremented by counterValueChanged. Calling this
            // again resets the count.
            INSTANCE.counterNotificators.put(pulseCounterHandle, counter);
        }
    }

    /**
     * Stops the counting and removes the counter from notifications
     * @param pulseCounterHandle in parameter
     */
    public static void stopCounting(int pulseCounterHandle) {
        // Value and limit are left as they are, so getPulseCounterValue still returns the last
        // count.
        if (INSTANCE.counterNotificators.containsKey(pulseCounterHandle)) {
            INSTANCE.counterNotificators.remove(pulseCounterHandle);
        }
    }

    /**
     * Checks whether the counter handle is valid
     * @param pulseCounterHandle in parameter for identification counter
     * @return true if counter handle is valid
     */
    public static boolean isValidCounterHandle(int pulseCounterHandle) {
        return INSTANCE.getConfiguration().getCountersMap().containsKey(pulseCounterHandle);
    }

    /**
     * The method used by the native code to receive asynchronous notifications
     * @return the pair of event type and its data
     */
    public static int[] pollNextMessage() {
        try {
            // Blocks until a message arrives. An interrupt yields an empty array rather than a
            // two-element pair.
            return INSTANCE.queue.take();
        } catch (InterruptedException e) {
            return new int[0];
        }
    }

    /**
     * The emulation method to perform counting and formation of incoming calls
     */
    public static void counterValueChanged(int pulseCounterHandle) {
        // Counters not started with startCounting are ignored, so their value does not change.
        PulseCounter counter = INSTANCE.counterNotificators.get(pulseCounterHandle);
        if (counter != null) {
            counter.incrementAndGet();
            if (counter.isLimitReached()) {
                // put blocks once 100 messages are queued and waits for the native side to take
                // one, which holds up the caller (the pin listener or the panel button).
                try {
		    // Message layout: event type first, then counter handle.
		    INSTANCE.queue.put(new int[]{EVENT_COUNTER_REACHED_LIMIT, pulseCounterHandle});
                } catch (InterruptedException ex) {
                    // do nothing here
                }
            }
        }
    }

    /**
     * return list id all counters separate by space
     * @return list pulse counter
     */
    public static String getCountersList() {
        String ret = "";
        PulseCounter[] counters;
        // Order follows HashMap iteration, not handle or id. Ids are joined by single spaces; with
        // no counters the result is an empty string.
        counters = INSTANCE.configuration.getCountersMap().values().toArray(new PulseCounter[0]);
        for (int i = 0; i < counters.length; i++) {
            if (ret.length() > 0) {
                ret += " ";
            }
            ret += counters[i].getId();
        }
        return ret;
    }    
    
    /**
     * Remembers one pin's levels for one counter to detect edges and whole pulses.
     */
    private static class PinCounterBinder {
        private int pinHandle;
        private Boolean state = null;
        /**
         * Stays null until the level first changes, so the pulse types need one edge seen before
         * anything counts.
         */
        private Boolean preState = null;
        private int type;
        
        public PinCounterBinder(int pinHandle, int type, boolean initialState) {
            this.pinHandle = pinHandle;
            this.type = type;
            this.state = initialState;
        }
        
        public int getPinHandle() {
            return pinHandle;
        }
        
        /**
         * Edge types count a single transition. A negative pulse counts on the low-to-high return,
         * and a positive pulse counts on the high-to-low return. Starting low, low→high only sets
         * preState and the next high→low counts 1. Starting high, the first high→low does not
         * count.
         */
        public boolean isPulseFormed(boolean newState) {
            boolean pulseFormed = false;
            switch (type) {
                case PulseCounter.TYPE_FALLING_EDGE_ONLY: // falling
                    pulseFormed = !newState && state.booleanValue();
                    break;
                case PulseCounter.TYPE_NEGATIVE_PULSE: 
                    pulseFormed = newState && !state.booleanValue() && preState != null;
                    break;
                case PulseCounter.TYPE_POSITIVE_PULSE:
                    pulseFormed = !newState && state.booleanValue() && preState != null;
                    break;
                case PulseCounter.TYPE_RISING_EDGE_ONLY:
                    pulseFormed = newState && !state.booleanValue();
                    break;    
            }
            
            // A repeated level leaves both fields untouched, so duplicate reports do not disturb
            // detection.
            if (newState != state.booleanValue()) {
                preState = state;
                state = newState;
            }
            return pulseFormed;
        }
    }

}
