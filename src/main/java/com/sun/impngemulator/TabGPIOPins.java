/*
 * Pins tab. start builds the table from the holder's pin columns and pins, and emptiness is judged
 * on pins.
 */
package com.sun.impngemulator;

import com.sun.kvem.ConfigDependentTab;

public class TabGPIOPins extends TabGPIO implements ConfigDependentTab {
    public void start() {
        start(pinsPorts.getPinColumns(), Pin.class, pinsPorts.getPins(),
                "IMP-NG.TAB_GPIO.PINS.A11Y_NAME", true);
    }

    public boolean isEmptyConfiguration() {
        return super.isEmptyConfiguration(true);
    }
}
