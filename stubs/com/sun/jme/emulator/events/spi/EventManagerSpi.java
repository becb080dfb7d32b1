/*
 * Stand-in for the host emulator's event manager interface; com.sun.kvem.midp.EventBridge
 * implements it.
 */
package com.sun.jme.emulator.events.spi;

/**
 * Hands ADC events to the device side.
 */
public interface EventManagerSpi {

    void injectAdcEvent(int type, int handle, int value);
}
