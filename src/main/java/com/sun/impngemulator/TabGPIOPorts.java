/*
 * Ports tab. start builds the table from the holder's port columns and ports, and emptiness is
 * judged on ports.
 */
package com.sun.impngemulator;

import com.sun.kvem.ConfigDependentTab;

public class TabGPIOPorts extends TabGPIO implements ConfigDependentTab {
    public void start() {
        start(pinsPorts.getPortColumns(), Port.class, pinsPorts.getPorts(),
                "IMP-NG.TAB_GPIO.PORTS.A11Y_NAME", false);
    }

    public boolean isEmptyConfiguration() {
        return super.isEmptyConfiguration(false);
    }
}
