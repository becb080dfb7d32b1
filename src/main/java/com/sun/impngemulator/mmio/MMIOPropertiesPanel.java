/*
 * A read-only Swing panel that shows an MMIO device's ID and byte ordering as bold labels beside
 * uneditable text fields in a two-column grid. The constructor builds the rows once, and setDevice
 * then fills the fields, so it relies on createUI having run. A device whose ID equals the
 * undefined ID gets its whole ID row hidden rather than removed.
 */
package com.sun.impngemulator.mmio;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Properties panel for <code>MMIODevice</code>.
 */
public class MMIOPropertiesPanel extends JPanel {
    /**
     * Kept as a field so setDevice can hide the label together with its field; createUI replaces
     * this initial instance.
     */
    private JLabel idLabel = new JLabel();
    private JTextField idField;
    private JTextField byteOrderingField;

    public MMIOPropertiesPanel() {
        createUI();
    }

    /**
     * Set device to get properties from.
     * 
     * @param device device to set
     */
    public void setDevice(MMIODevice device) {
        // The text is filled even when the row is hidden, so the field never keeps a previous
        // device's ID.
        idField.setText(String.valueOf(device.getId()));

        // don't show ID property for a device with ID -1
        boolean showID = device.getId() != MMIODevice.UNDEFINED_ID;

        idLabel.setVisible(showID);
        idField.setVisible(showID);

        byteOrderingField.setText(device.getByteOrdering().toString());
    }

    private void createUI() {
        setLayout(new GridBagLayout());

        // Labels sit in column 0 and fields in column 1, each stacked below the prior one; only
        // fields get weightx 1 and horizontal fill, so they take all spare width.
        GridBagConstraints labelConstr = new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0);
        GridBagConstraints fieldConstr = new GridBagConstraints(
                1, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0);

        Color bgColor = this.getBackground();

        // The same resource string serves as the label text and as the field's accessible name.
        idLabel = createLabel(ToolkitResources.getString("IMP-NG.TAB_DAC.CHANNEL_PROPERTIES.ID"));
        add(idLabel, labelConstr);
        idField = createField(bgColor, ToolkitResources.getString("IMP-NG.TAB_DAC.CHANNEL_PROPERTIES.ID"));
        add(idField, fieldConstr);

        add(createLabel(ToolkitResources.getString("IMP-NG.TAB_MMIO.DEVICE_PROPERTIES.BYTE_ORDERING")),
                labelConstr);
        byteOrderingField = createField(bgColor, ToolkitResources.getString("IMP-NG.TAB_MMIO.DEVICE_PROPERTIES.BYTE_ORDERING"));
        add(byteOrderingField, fieldConstr);

        setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    }

    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Matching the panel background and dropping the border makes the field read as plain text
     * while its value stays selectable.
     */
    private JTextField createField(Color bgColor, String name) {
        JTextField field = new JTextField();
        field.getAccessibleContext().setAccessibleName(name);
        field.setEditable(false);
        field.setBackground(bgColor);
        field.setBorder(BorderFactory.createEmptyBorder());
        return field;
    }
}
