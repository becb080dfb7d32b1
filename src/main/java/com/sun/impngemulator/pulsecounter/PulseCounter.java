package com.sun.impngemulator.pulsecounter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pulse counter element class
 *
 *
 */
public class PulseCounter {
    /**
     * The constant defines the type of counting the pulses on falling edge
     */
    public static final int TYPE_FALLING_EDGE_ONLY = 0;
    /**
     * The constant defines the type of counting the pulses on rising edge
     */
    public static final int TYPE_RISING_EDGE_ONLY = 3;
    /**
     * The constant defines the type of counting positive pulses
     */
    public static final int TYPE_POSITIVE_PULSE = 2;    
    /**
     * The constant defines the type of counting negative pulses
     */
    public static final int TYPE_NEGATIVE_PULSE = 1;
    /**
     * The constant defines counting without notifications and is equal to -1
     */
    public static final int COUNTING_WITHOUT_NOTIFICATIONS = -1;

    // The pulse couner handle
    private int handle = PulseCounterConfiguration.INVALID_HANDLE;

    // The pulse couner id. A struct members;
    private int id = PulseCounterConfiguration.UNDEFINED_ID;
    // The pulse couner the type of handled Pulse. A struct member;
    private int type;
    // The pulse couner name. A struct member;
    private String name;
    // The pulse couner number. A struct member;
    private int number;
    // The pulse couner  port_number . A struct member;
    private int portNumber = PulseCounterConfiguration.UNDEFINED_PORT_NUMBER;
    // The pulse couner pin_number . A struct member;
    private int pinNumber = PulseCounterConfiguration.UNDEFINED_PIN_NUMBER;
    // The pulse couner open state. A struct member;
    private boolean isOpen = false;
    // The pulse couner counted value. accessed via "getPulseCounterValue" function
    private AtomicInteger value = new AtomicInteger();
    // The pulse couner limit to perform notification. Set via "setLimit"
    private int limit = COUNTING_WITHOUT_NOTIFICATIONS;



    /**
     * Increments the pulse counter by one unit.
     * @return the incremented value.
     */
    public int incrementAndGet() {
    	// Atomic, so the pin listener thread and the panel's button can both increment without
    	// losing counts.
    	return value.incrementAndGet();
    }

    /**
     * @return true if notifications are enabled and the value is a multiple of the limit
     */
    public boolean isLimitReached() {
        // -1 turns notifications off. Any other limit fires on every multiple of it: with limit 5,
        // the values 5, 10 and 15 report, while 0 to 4 and 6 do not.
        if (limit != COUNTING_WITHOUT_NOTIFICATIONS) {
            // Read once, so the comparison and the remainder use the same value even if an
            // increment lands in between.
            int count = value.get();
            if (count >= limit) {
                if (count % limit == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPin_number(int pinNumber) {
        this.pinNumber = pinNumber;
    }

    public void setPort_number(int portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Acts as a claim. Opening a counter that is already open returns false, so only one caller
     * holds it. Closing always returns true, even if the counter was not open. Synchronized so two
     * openers cannot both see it closed.
     */
    public synchronized boolean setOpen(boolean isOpen) {
        if (isOpen) {
            if (this.isOpen) {
                return false;
            } else {
                this.isOpen = true;
                return true;
            }
        } else {
            this.isOpen = false;
            return true;
        }
    }

    /**
     * startCounting sets this to 0 before it applies a new limit.
     */
    public void setValue(int value) {
        this.value.set(value);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getHandle() {
        return handle;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public int getPinNumber() {
        return pinNumber;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public int getValue() {
        return this.value.get();
    }
}
