/*
 * Stand-in for the host emulator's application manager listener: receives the events of the
 * device's application management system.
 */
package com.sun.jme.toolkit.device.appmanager.api;

/**
 * Receiver of application and AMS events.
 */
public interface AppEventListener {

    /**
     * An application event.
     *
     * @param objectId object identifier
     * @param eventId event identifier
     * @param value event value
     */
    void handleAppEvent(int objectId, String eventId, int value);

    /**
     * An AMS event.
     *
     * @param info serialized event data, its format depends on eventCode
     * @param eventCode event code
     */
    void handleAmsEvent(byte[] info, int eventCode);
}
