/*
 * Stand-in for the host emulator's external-events window: one tab for each registered panel.
 */
package com.sun.kvem;

import com.sun.kvem.environment.EventGenUI;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * The external-events window. Panels register themselves; each one with a non-empty
 * configuration becomes a tab.
 */
public class ExternalEventManager {

    private final JFrame frame = new JFrame("External Events Generator");
    private final JTabbedPane tabs = new JTabbedPane();

    public ExternalEventManager() {
        frame.getContentPane().add(tabs);
    }

    /**
     * Adds the panel's GUI as a tab titled with the panel's title. A panel whose configuration is
     * empty is left out.
     */
    public void register(EventGenUI ui) {
        if (ui instanceof ConfigDependentTab && ((ConfigDependentTab) ui).isEmptyConfiguration()) {
            return;
        }
        tabs.addTab(ui.getTitle(), ui.getGUI());
    }

    public JFrame getFrame() {
        return frame;
    }
}
