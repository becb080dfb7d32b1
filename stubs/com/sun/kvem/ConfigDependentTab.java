/*
 * Stand-in for the host emulator's interface of tabs and panels that depend on the device
 * configuration.
 */
package com.sun.kvem;

/**
 * A tab or panel that has nothing to show when its part of the device configuration is empty.
 */
public interface ConfigDependentTab {

    boolean isEmptyConfiguration();
}
