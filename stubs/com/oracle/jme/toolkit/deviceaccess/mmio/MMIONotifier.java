/*
 * Stand-in for the host emulator's MMIO notifier interface: how device plug-ins report events and
 * value changes.
 */
package com.oracle.jme.toolkit.deviceaccess.mmio;

public interface MMIONotifier {

    void fireMMIOEvent(int deviceId, int address, int eventId);

    void fireValueChanged(int address, int size);
}
