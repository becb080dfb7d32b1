/*
 * Stand-in for the host emulator's work directories: each device has a folder named after its
 * emulator id under one root.
 */
package com.sun.jme.toolkit.environment;

import java.io.File;

public class WorkdirHelper {

    private final File root;

    public WorkdirHelper(File root) {
        this.root = root;
    }

    public File deviceWorkDirectory(String emulatorId) {
        return new File(root, emulatorId);
    }
}
