/*
 * Stand-in for the host emulator's tabbed pane of the device window.
 */
package com.sun.kvem;

import javax.swing.JTabbedPane;

/**
 * The tabbed pane that holds the device window's tabs.
 */
public class TabbedPane extends JTabbedPane {

    public TabbedPane() {
    }
}
