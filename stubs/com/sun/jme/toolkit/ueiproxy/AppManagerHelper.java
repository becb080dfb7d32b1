/*
 * Stand-in for the host emulator's application manager helper: turns run flags into run options.
 */
package com.sun.jme.toolkit.ueiproxy;

public class AppManagerHelper {

    /**
     * Run options for the given run flags: empty for none, otherwise "-runflags=" and the flags
     * in hexadecimal.
     *
     * @param runFlags run flags of a suite
     * @return run options
     */
    public static String constructRunOptions(int runFlags) {
        return (runFlags == 0) ? "" : "-runflags=" + Integer.toHexString(runFlags);
    }
}
