package com.sun.impngemulator.pulsecounter;

/**
 * The listeners for the pulse counter bindings interface
 *
 *
 *
 */
public interface PulseCounterBindingListener {
    /**
     * The metod called on changing bindings
     * @param pulseCounterHandle
     */
    public void bindingChanged(int pulseCounterHandle);
}
