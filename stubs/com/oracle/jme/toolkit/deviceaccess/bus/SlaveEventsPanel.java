/*
 * Stand-in for the host emulator's events panel of a slave bus: the user picks a slave and types
 * the hex bytes that it answers with next.
 */
package com.oracle.jme.toolkit.deviceaccess.bus;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.DatatypeConverter;

public class SlaveEventsPanel extends JPanel {

    private final SimulatedSlaveBus bus;

    public SlaveEventsPanel(SimulatedSlaveBus bus) {
        this.bus = bus;
    }

    /**
     * Builds the panel's content.
     */
    public void initialize() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        final JComboBox<String> slaves = new JComboBox<String>(bus.getSlaveNames());
        final JTextField data = new JTextField(20);
        JButton set = new JButton("Set answer");
        set.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    byte[] bytes = DatatypeConverter.parseHexBinary(data.getText().replaceAll("\\s", ""));
                    bus.setAnswer((String) slaves.getSelectedItem(), bytes);
                } catch (IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(SlaveEventsPanel.this, "Not hex bytes: " + data.getText());
                }
            }
        });
        add(new JLabel("Slave:"));
        add(slaves);
        add(new JLabel("Answer (hex):"));
        add(data);
        add(set);
    }
}
