/*
 * Receives pin value, trigger, direction and output-mode changes from the holder, keyed by pin
 * handle.
 */
package com.sun.impngemulator;

public interface PinChangeValueListener {
    
    void pinValueChanged(int handle, boolean newValue);
    void pinTriggerChanged(int handle, int newTrigger);
    void pinDirectionChanged(int handle, int newDirection);
    void pinOutputModeChanged(int handle, boolean newOutputMode);

}
