package com.sun.impngemulator.mmio;

/**
 * Told by <code>MMIOManager</code> when the handler or a write to its memory pool changes data
 * inside a memory region.
 */
public interface ValueChangedListener {

    /**
     * Called once for every region that holds the changed range, possibly off the event thread.
     * 
     * @param deviceId the ID of the device that owns the region
     * @param memoryName the name of the region
     */
    void valueChanged(int deviceId, String memoryName);
}
