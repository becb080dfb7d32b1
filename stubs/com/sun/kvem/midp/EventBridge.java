/*
 * Stand-in for the host emulator's event queue to the device side: prints each event as one line.
 */
package com.sun.kvem.midp;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

/**
 * Hands device-access events to the device side.
 */
public class EventBridge implements EventManagerSpi {

    public void injectDeviceAccessEvent(int type, int handle, int data) {
        System.out.println("device access event: type " + type + ", handle " + handle + ", data " + data);
    }

    public void injectAdcEvent(int type, int handle, int value) {
        System.out.println("ADC event: type " + type + ", handle " + handle + ", value " + value);
    }
}
