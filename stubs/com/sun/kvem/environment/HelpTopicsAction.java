/*
 * Stand-in for the host emulator's help viewer: the action given to each external-events panel.
 */
package com.sun.kvem.environment;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Opens a message naming the help topic of a panel.
 */
public class HelpTopicsAction extends AbstractAction {

    private final String topic;

    public HelpTopicsAction(String topic) {
        super("Help");
        this.topic = topic;
    }

    public void actionPerformed(ActionEvent e) {
        Component source = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        JOptionPane.showMessageDialog(source, "Help topic: " + topic, "Help",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
