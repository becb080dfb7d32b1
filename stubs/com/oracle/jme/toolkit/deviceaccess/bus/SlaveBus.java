/*
 * Stand-in for the host emulator's interface of a bus of emulated slave devices.
 */
package com.oracle.jme.toolkit.deviceaccess.bus;

public interface SlaveBus {

    /**
     * @return the panel of the external-events window that drives this bus's slaves, or null
     */
    SlaveEventsPanel contributeEventsPanel();
}
