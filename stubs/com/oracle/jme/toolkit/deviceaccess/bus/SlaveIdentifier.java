/*
 * Stand-in for the host emulator's interface that names a slave device on a bus.
 */
package com.oracle.jme.toolkit.deviceaccess.bus;

public interface SlaveIdentifier {

    int getID();

    String getName();

    int getBusNumber();

    int getAddress();
}
