/*
 * Callback that receives a device id, an address and an event id.
 */
package com.sun.impngemulator.mmio;

public interface EventListener {

    void eventDispatched(int deviceId, int address, int eventId);
}
