/*
 * Receives port value, direction and output-mode changes from the holder, keyed by port handle.
 */
package com.sun.impngemulator;

interface PortChangeValueListener {
    
    void portValueChanged(int handle, int newValue);
    void portDirectionChanged(int handle, int newDirection);
    void portOutputModeChanged(int handle, boolean newOutputMode);
    
}
