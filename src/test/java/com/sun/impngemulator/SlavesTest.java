/*
 * Checks the sample device's I2C and SPI slaves from three sides: the static bridge calls a device
 * program makes, the device window's I2C and SPI tabs that show a slave's properties and its
 * traffic, and the events window's panels that set the bytes a slave answers with. Most tests
 * build a fresh emulator through IMPNGEmulatorTest.start, drive the bridges from the test thread,
 * and then read the Swing components back on the event thread. The helpers select, hex and text
 * find components by type and by position in depth-first order, so they depend on the order in
 * which each tab adds its combo box, text fields and scroll panes.
 */
package com.sun.impngemulator;

import static com.sun.impngemulator.IMPNGEmulatorTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * I2C and SPI on the sample device, and the hex view.
 */
public class SlavesTest {

    @Test
    public void i2cTabShowsSelectedSlavesPropertiesAndData() throws Exception {
        IMPNGEmulator e = IMPNGEmulatorTest.start();
        // The EEPROM gets two answer bytes, is written two bytes and is then read three; the third
        // read byte comes back as 0, which is why view 0 is expected to show "12 34 00".
        e.i2cBus.setAnswer("EEPROM", new byte[] {0x12, 0x34});
        int eeprom = I2CBridge.getSlaveHandleByName("EEPROM");
        I2CBridge.write(eeprom, new byte[] {(byte) 0xAB, 0x01});
        I2CBridge.read(eeprom, 3);

        // The fields are id 1, bus 0, address 592 (the decimal form of 0x250, the address used to
        // open the EEPROM in the next test) and address size 10.
        assertEquals("[1, 0, 592, 10]", select(e, e.i2cTab, "EEPROM"));
        assertEquals("12 34 00", hex(e.i2cTab, 0, "EEPROM"));
        assertEquals("AB 01", hex(e.i2cTab, 1, "EEPROM"));
        // The Thermometer had no traffic in this test, so its view is empty.
        assertEquals("", hex(e.i2cTab, 1, "Thermometer"));
    }

    @Test
    public void i2cDeviceOpensWritesReadsLocksAndCloses() throws Exception {
        IMPNGEmulator e = IMPNGEmulatorTest.start();
        assertEquals("0 1", I2CBridge.getI2cList());
        int thermometer = I2CBridge.getSlaveHandleById(0);
        // Once a slave is open by id, asking for it by name is expected to give -1; after close,
        // the id lookup gives the same handle back.
        assertEquals(-1, I2CBridge.getSlaveHandleByName("Thermometer"));
        assertEquals(0, I2CBridge.getSlaveHandleByConfig(0, 0x250, 7));
        int eeprom = I2CBridge.getSlaveHandleByConfig(0, 0x250, 10);
        assertEquals("EEPROM", I2CBridge.getSlaveNameByHandle(eeprom));
        assertEquals(1, I2CBridge.getSlaveIdByHandle(eeprom));

        e.i2cBus.setAnswer("Thermometer", new byte[] {0x19});
        I2CBridge.write(thermometer, new byte[] {0x00});
        assertArrayEquals(new byte[] {0x19, 0}, I2CBridge.read(thermometer, 2));

        // A slave holding the transaction sees its own bus as free, while the other slave on that
        // bus sees it as busy until endTransaction.
        assertEquals(0, I2CBridge.beginTransaction(thermometer));
        assertFalse(I2CBridge.isBusBusy(thermometer));
        assertTrue(I2CBridge.isBusBusy(eeprom));
        assertEquals(0, I2CBridge.endTransaction(thermometer));
        assertFalse(I2CBridge.isBusBusy(eeprom));

        I2CBridge.close(thermometer);
        assertEquals(thermometer, I2CBridge.getSlaveHandleById(0));
    }

    @Test
    public void spiTabShowsSelectedSlavesPropertiesAndData() throws Exception {
        IMPNGEmulator e = IMPNGEmulatorTest.start();
        e.spiBus.setAnswer("Flash", new byte[] {0x77});
        // The arguments are the two bytes to write, then 0 and the count of bytes to read, here
        // one.
        SPIBridge.writeAndRead(SPIBridge.getSlaveHandleByName("Flash"), new byte[] {5, 6}, 0, 1);

        // The fields follow the spiSlave arguments of Flash: id 1, bus 0, address 1, word size 16,
        // and bit ordering 0, which the tab shows as Little-endian.
        assertEquals("[1, 0, 1, 16, Little-endian]", select(e, e.spiTab, "Flash"));
        assertEquals("77", hex(e.spiTab, 0, "Flash"));
        assertEquals("05 06", hex(e.spiTab, 1, "Flash"));
        assertEquals("", hex(e.spiTab, 1, "Display"));
    }

    @Test
    public void spiDeviceOpensTransfersLocksAndCloses() throws Exception {
        IMPNGEmulator e = IMPNGEmulatorTest.start();
        assertEquals("0 1", SPIBridge.getSpiList());
        // Flash and Display share bus 0 and address 1 and differ only in word size, so asking for
        // 8 bits with -1 for the ordering is expected to open Display as handle 0.
        assertEquals(0, SPIBridge.getSlaveHandleByAddress(0, 1, 8, -1));
        int flash = SPIBridge.getSlaveHandleByAddress(0, 1, 16, 0);
        int display = SPIBridge.getSlaveHandleByName("Display");
        // Display, id 0, is already open from the address lookup, so the id lookup is expected to
        // fail.
        assertEquals(-1, SPIBridge.getSlaveHandleById(0));
        assertEquals("Flash", SPIBridge.getSlaveNameByHandle(flash));
        assertEquals(0, SPIBridge.getSlaveIdByHandle(display));
        assertEquals(16, SPIBridge.getSlaveWordSizeByHandle(flash));
        assertEquals(8, SPIBridge.getSlaveWordSizeByHandle(display));
        assertEquals(0, SPIBridge.getBitOrderingByHandle(flash));
        assertEquals(1, SPIBridge.getBitOrderingByHandle(display));

        e.spiBus.setAnswer("Display", new byte[] {1, 2, 3});
        // The three answer bytes are used up across transfers: the first two-byte read gets 1 2,
        // and the second gets the remaining 3 padded with 0.
        assertArrayEquals(new byte[] {1, 2}, SPIBridge.writeAndRead(display, new byte[] {9}, 0, 2));
        assertArrayEquals(new byte[] {3, 0}, SPIBridge.writeAndRead(display, new byte[] {9}, 0, 2));

        assertEquals(0, SPIBridge.beginTransaction(flash));
        assertTrue(SPIBridge.isBusBusy(display));
        // A second begin by the same slave while it still holds the bus is expected to fail with
        // -1.
        assertEquals(-1, SPIBridge.beginTransaction(flash));
        assertEquals(0, SPIBridge.endTransaction(flash));
        assertFalse(SPIBridge.isBusBusy(display));

        SPIBridge.close(display);
        assertEquals(display, SPIBridge.getSlaveHandleById(0));
    }

    /** Without a bus, a slave opened by its address still gives its handle, and a close frees it. */
    @Test
    public void slavesOpenedByAddressWithoutABusGiveTheirHandles() {
        // This configuration is built by hand and handed to new bridge instances through a holder;
        // the bridges' static calls are expected to use it without any emulator bus.
        SlavesConfiguration slaves = new SlavesConfiguration();
        slaves.addSlave(IMPNGEmulator.i2cSlave(0, "Thermometer", 0, 0x48, 7));
        slaves.addSlave(IMPNGEmulator.spiSlave(1, "Flash", 0, 1, 16, 0));
        SlavesConfigurationHolder holder = new SlavesConfigurationHolder();
        holder.setConfiguration(slaves);
        new I2CBridge().setConfigurationHolder(holder);
        new SPIBridge().setConfigurationHolder(holder);

        int thermometer = I2CBridge.getSlaveHandleByConfig(0, 0x48, 7);
        assertEquals("Thermometer", I2CBridge.getSlaveNameByHandle(thermometer));
        I2CBridge.close(thermometer);
        // After the close, the same slave is found again with -1 in place of its address size.
        assertEquals(thermometer, I2CBridge.getSlaveHandleByConfig(0, 0x48, -1));
        int flash = SPIBridge.getSlaveHandleByAddress(0, 1, 16, 0);
        assertEquals("Flash", SPIBridge.getSlaveNameByHandle(flash));
        SPIBridge.close(flash);
        assertEquals(flash, SPIBridge.getSlaveHandleByAddress(0, 1, -1, -1));
    }

    @Test
    public void eventsPanelsSetTheBytesSlavesAnswerWith() throws Exception {
        final IMPNGEmulator e = IMPNGEmulatorTest.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Panels 1 and 2 of the events window are the I2C and SPI slave panels, in the
                // title order that IMPNGEmulatorTest checks.
                JTabbedPane panels = (JTabbedPane) e.eventManager.getFrame().getContentPane().getComponent(0);
                setAnswer((Container) panels.getComponentAt(1), "EEPROM", "0a 0B");
                setAnswer((Container) panels.getComponentAt(2), "Flash", "C0FF");
            }
        });
        // Hex is accepted in both cases, with or without a space: "0a 0B" gives 10 and 11, and the
        // third byte read is padding 0.
        assertArrayEquals(new byte[] {10, 11, 0}, I2CBridge.read(I2CBridge.getSlaveHandleByName("EEPROM"), 3));
        assertArrayEquals(new byte[] {(byte) 0xC0, (byte) 0xFF},
                SPIBridge.writeAndRead(SPIBridge.getSlaveHandleByName("Flash"), new byte[2], 0, 2));
    }

    /**
     * At 11 characters wide the column count comes out as 0: the bytes must still be shown.
     */
    @Test
    public void narrowHexViewShowsBytesInOneColumn() throws Exception {
        final HexViewPanel panel = new HexViewPanel();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The width is eleven 'm' characters in the panel's own font, the narrow case
                // named in the method comment.
                panel.setSize(11 * panel.getFontMetrics(panel.getFont()).charWidth('m'), 100);
            }
        });
        panel.update(new byte[] {1, 2});
        assertEquals("01 02", text(panel));
    }

    /** Selects the slave in the tab's list; returns the properties shown. */
    private static String select(final IMPNGEmulator e, final JComponent tab, final String slave)
            throws Exception {
        final List<String> properties = new ArrayList<String>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                e.tabbedPane.setSelectedComponent(tab);
                // The frame is packed, sized and validated so the tab has a laid-out size before
                // the slave is chosen.
                e.deviceFrame.pack();
                e.deviceFrame.setSize(900, 600);
                e.deviceFrame.validate();
                find(tab, JComboBox.class).get(0).setSelectedItem(slave);
                // Each text field, in depth-first order, becomes one list entry, so the expected
                // strings follow the tab's field order.
                for (JTextField field : find(tab, JTextField.class)) {
                    properties.add(field.getText());
                }
            }
        });
        return properties.toString();
    }

    /**
     * The text of a slave's hex view in the tab: view 0 sent, 1 received. The views are in the
     * order of the slave list, which follows the slaves' handles.
     */
    private static String hex(JComponent tab, int view, String slave) throws Exception {
        JScrollPane pane = find(tab, JScrollPane.class).get(view);
        // The scroll pane's view holds one hex panel per slave, and the panel at the slave's index
        // in the combo box model is that slave's.
        int index = ((DefaultComboBoxModel) find(tab, JComboBox.class).get(0).getModel()).getIndexOf(slave);
        return text((HexViewPanel) ((Container) pane.getViewport().getView()).getComponent(index));
    }

    /** The bytes the hex view shows, once the event thread has drawn them. */
    private static String text(final HexViewPanel panel) throws Exception {
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The second text area holds the bytes; collapsing whitespace makes the result the
                // same however many columns fit, for example "01\n02" becomes "01 02".
                text[0] = find(panel, JTextArea.class).get(1).getText().replaceAll("\\s+", " ").trim();
            }
        });
        return text[0];
    }

    private static void setAnswer(Container panel, String slave, String hex) {
        find(panel, JComboBox.class).get(0).setSelectedItem(slave);
        find(panel, JTextField.class).get(0).setText(hex);
        for (JButton button : find(panel, JButton.class)) {
            // Only the button with this text is clicked; the panel's other buttons are left alone.
            if ("Set answer".equals(button.getText())) {
                button.doClick();
            }
        }
    }
}
