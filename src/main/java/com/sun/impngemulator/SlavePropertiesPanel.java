/*
 * Shows one slave's properties in a read-only two-column form. createUI lays out bold labels
 * beside borderless, non-editable fields for id, bus number and address, plus address size for I2C
 * slaves or word length and bit ordering for SPI slaves. setSlave then fills the fields from a
 * slave. The panel must be built with the same slave class as the slaves it later shows, because
 * the type-specific fields exist only for the class chosen at construction.
 */
package com.sun.impngemulator;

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

public class SlavePropertiesPanel extends JPanel {
    private JLabel idLabel;
    private JTextField idField;
    private JTextField busNumberField;
    private JTextField addressField;
    private JTextField addressSizeField;
    private JTextField wordLengthField;
    private JTextField bitOrderingField;

    /**
     * Constructor.
     *
     * @param slaveType - I2C or SPI;
     */
    public SlavePropertiesPanel(Class<? extends Slave> slaveType) {
        createUI(slaveType);
    }

    /**
     * Creates GUI representation of the class.
     *
     * @param slaveType - I2C or SPI;
     */
    private void createUI(Class<? extends Slave> slaveType) {
        setLayout(new GridBagLayout());

        // Labels go in column 0 with no extra width, and fields go in column 1 with weight 1 and
        // horizontal fill, so the fields absorb spare width. With gridy set to RELATIVE, each
        // label and field pair lands on a new row. The same constraint objects can be reused for
        // every add because GridBagLayout stores a copy for each component.
        GridBagConstraints labelConstraints =
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 0, 5), 0, 0);
        GridBagConstraints componentConstraints =
                new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0);

        // Fields take the panel's background so they look like plain text, not input boxes.
        Color color = getBackground();

        idLabel = createLabel(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.ID"));
        add(idLabel, labelConstraints);
        idField = createField(color, ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.ID"));
        add(idField, componentConstraints);

        add(createLabel(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.BUS_NUMBER")),
                labelConstraints);
        busNumberField = createField(color,
                ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.BUS_NUMBER"));
        add(busNumberField, componentConstraints);

        add(createLabel(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.ADDRESS")),
                labelConstraints);
        addressField = createField(color,
                ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.ADDRESS"));
        add(addressField, componentConstraints);

        // The class is compared exactly, so a subclass of I2CSlave or SPISlave gets only the three
        // common rows.
        if (slaveType == I2CSlave.class) {
            add(createLabel(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.ADDRESS_SIZE")),
                    labelConstraints);
            addressSizeField = createField(color,
                    ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.ADDRESS_SIZE"));
            add(addressSizeField, componentConstraints);
        } else if (slaveType == SPISlave.class) {
            add(createLabel(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.WORD_LENGTH")),
                    labelConstraints);
            wordLengthField = createField(color,
                    ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.WORD_LENGTH"));
            add(wordLengthField, componentConstraints);
            add(createLabel(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.BIT_ORDERING")),
                    labelConstraints);
            bitOrderingField = createField(color,
                    ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_PROPERTY.BIT_ORDERING"));
            add(bitOrderingField, componentConstraints);
        }

        // Leaves a 5-pixel gap below the last row.
        setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    }


    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    private JTextField createField(Color color, String name) {
        JTextField field = new JTextField();
        // The field's visible label is a separate component, so the label text is also set as the
        // field's accessible name.
        field.getAccessibleContext().setAccessibleName(name);
        field.setEditable(false);
        field.setBackground(color);
        field.setBorder(BorderFactory.createEmptyBorder());

        return field;
    }

    /**
     * Sets slave to display its data.
     *
     * @param slave Slave whose data should be shown.
     */
    public void setSlave(Slave slave) {
        // The id row is hidden for slaves with UNDEFINED_ID, although its field text is still set.
        idLabel.setVisible(slave.getId() != SlavesConfiguration.UNDEFINED_ID);
        idField.setVisible(slave.getId() != SlavesConfiguration.UNDEFINED_ID);
        idField.setText(String.valueOf(slave.getId()));
        busNumberField.setText(String.valueOf(slave.getBusNumber()));
        addressField.setText(String.valueOf(slave.getAddress()));
        if (slave instanceof I2CSlave) {
            addressSizeField.setText(String.valueOf(((I2CSlave) slave).getAddressSize()));
        } else if (slave instanceof SPISlave) {
            wordLengthField.setText(String.valueOf(((SPISlave) slave).getWordLength()));
            String bitOrdering = ToolkitResources.getString("IMP-NG.BYTE_ORDERING.BIG");
            // Only LITTLE_ENDIAN (0) shows the little label. Any other value, including one
            // outside the two constants, shows the big label.
            if (((SPISlave) slave).getBitOrdering() == SPISlave.LITTLE_ENDIAN) {
                bitOrdering = ToolkitResources.getString("IMP-NG.BYTE_ORDERING.LITTLE");
            }
            bitOrderingField.setText(bitOrdering);
        }
    }
}
