/*
 * Stand-in for the host emulator's device window.
 */
package com.sun.jme.emulator.ui.frame;

import javax.swing.JFrame;

public class DeviceFrame extends JFrame {

    public DeviceFrame(String title) {
        super(title);
    }
}
