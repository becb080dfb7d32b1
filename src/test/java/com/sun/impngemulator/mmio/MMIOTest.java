/*
 * Exercises memory-mapped I/O on the sample device: the MMIO tab and event panel the emulator
 * builds, the bridge calls that read and write registers and blocks, and the property reader
 * behind them. The sample configuration has a little-endian Timer and a mixed-endian Sensor, whose
 * blocks and contents the tests check by address. Swing work runs through edt, which also drains
 * tasks the components queue, so later checks see refreshed views. Two tests build a reader or
 * manager directly, on a temporary properties file or an empty work directory, to check missing
 * keys and an empty configuration.
 */
package com.sun.impngemulator.mmio;

import static com.sun.impngemulator.IMPNGEmulatorTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.jme.toolkit.deviceaccess.mmio.MMIOHandler;
import com.sun.impngemulator.HexViewPanel;
import com.sun.impngemulator.IMPNGEmulatorTest;
import com.sun.jme.toolkit.environment.WorkdirHelper;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MMIO on the sample device as main builds it, and the configuration rules it rests on.
 */
public class MMIOTest {

    /**
     * The rule gives each test a fresh directory, removed afterwards, for the properties file and
     * the work directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Lays the tab out as if shown: the hex view fits its columns to its width. */
    private static void layOut(Container container) {
        // doLayout only places this container's direct children, so the method recurses into every
        // nested container to lay out the whole tree.
        container.doLayout();
        for (Component c : container.getComponents()) {
            if (c instanceof Container) {
                layOut((Container) c);
            }
        }
    }

    /**
     * Selects each row whose first column equals the name, so the last match stays selected; an
     * unknown name leaves the selection unchanged.
     */
    private static void select(JTable table, String name) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (name.equals(table.getValueAt(row, 0))) {
                table.setRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Runs on the event thread after what is queued there, then lets what it queued run too, and
     * what that queued in turn.
     */
    private static void edt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
        // Each empty task waits for what the step before queued, so two levels of queued work are
        // drained and deeper ones are not.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void tabShowsDevicesBlocksAndTheSelectedValueAsItChanges() throws Exception {
        final TabMMIO tab = IMPNGEmulatorTest.start().mmioTab;
        final JComboBox devices = find(tab, JComboBox.class).get(0);
        final List<JTextField> properties = find(find(tab, MMIOPropertiesPanel.class).get(0), JTextField.class);
        final JTable table = find(tab, JTable.class).get(0);
        final JTextArea number = find(tab, JTextArea.class).get(0);
        final JTextArea hex = find(find(tab, HexViewPanel.class).get(0), JTextArea.class).get(1);
        // This write stores 0x10 little-endian in COUNTER at 0x1004, so the number view later
        // shows 16.
        assertEquals(0, MMIOBridge.setValue(0x1004, new byte[] {0x10, 0, 0, 0}));
        edt(() -> {
            // Without a size and layout the hex view has no width to fit its columns to.
            tab.setSize(900, 550);
            layOut(tab);
            assertEquals("Timer", devices.getSelectedItem().toString());
            // The first two property fields show the device id and its byte ordering.
            assertEquals("1 LITTLE", properties.get(0).getText() + " " + properties.get(1).getText());
            assertEquals(4, table.getRowCount());
            select(table, "COUNTER");
            assertEquals("16", number.getText());
            select(table, "BUFFER");
        });
        // BUFFER at 0x1010 holds the eight bytes 1 to 8 from the device properties, shown here in
        // hex.
        assertEquals("01 02 03 04 05 06 07 08", hex.getText());

        // Two writes refresh the block twice: it is shown once, with the last value.
        assertEquals(0, MMIOBridge.setBytes(0x1012, new byte[] {(byte) 0xBB}));
        assertEquals(0, MMIOBridge.setBytes(0x1012, new byte[] {(byte) 0xAA}));
        edt(() -> { });
        // Address 0x1012 is offset 2 in BUFFER, so only the third byte changes, to the last value
        // written, AA.
        assertEquals("01 02 AA 04 05 06 07 08", hex.getText());

        edt(() -> {
            // Index 1 is the Sensor, with id 2, mixed ordering and two blocks.
            devices.setSelectedIndex(1);
            assertEquals("2 MIXED", properties.get(0).getText() + " " + properties.get(1).getText());
            assertEquals(2, table.getRowCount());
        });
    }

    @Test
    public void deviceCallsReadAndWriteRegistersAndBlocksInEachOrdering() throws Exception {
        IMPNGEmulatorTest.start();
        assertEquals(0, MMIOBridge.init(1));
        // STATUS at 0x1002 is two bytes: getValue returns them as stored, while ordering 1 returns
        // them reversed, 0x12 0x34.
        assertEquals(0, MMIOBridge.setValue(0x1002, new byte[] {0x34, 0x12}));
        assertArrayEquals(new byte[] {0x34, 0x12}, MMIOBridge.getValue(0x1002, 2));
        assertArrayEquals(new byte[] {0x12, 0x34}, MMIOBridge.getValueUnordered(0x1002, 2, 1));
        // Writing with ordering 1 reverses the four COUNTER bytes, so they are stored as 4 3 2 1.
        assertEquals(0, MMIOBridge.setValueUnordered(0x1004, new byte[] {1, 2, 3, 4}, 1));
        assertArrayEquals(new byte[] {4, 3, 2, 1}, MMIOBridge.getValue(0x1004, 4));
        // Sensor is mixed endian: the 16-bit halves are swapped.
        assertEquals(0, MMIOBridge.setValueUnordered(0x2000, new byte[] {1, 2, 3, 4}, 2));
        // Reading with the same ordering 2 undoes the half swap and gives 1 2 3 4 again.
        assertArrayEquals(new byte[] {3, 4, 1, 2}, MMIOBridge.getValue(0x2000, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, MMIOBridge.getValueUnordered(0x2000, 4, 2));

        // In SAMPLES at 0x2010, bytes 9 8 go in unchanged, shorts with ordering 1 swap within each
        // pair (1 2 3 4 becomes 2 1 4 3 at 0x2012), and ints with ordering 2 swap halves (5 6 7 8
        // becomes 7 8 5 6 at 0x2016), giving the ten bytes checked below.
        assertEquals(0, MMIOBridge.setBytes(0x2010, new byte[] {9, 8}));
        assertEquals(0, MMIOBridge.setShortsUnordered(0x2012, new byte[] {1, 2, 3, 4}, 1));
        assertEquals(0, MMIOBridge.setIntsUnordered(0x2016, new byte[] {5, 6, 7, 8}, 2));
        assertArrayEquals(new byte[] {9, 8, 2, 1, 4, 3, 7, 8, 5, 6}, MMIOBridge.getBytes(0x2010, 10));
        // Reading back with ordering 1 swaps each short, 9 8 2 1 to 8 9 1 2, and ordering 2
        // restores the int to 5 6 7 8.
        assertArrayEquals(new byte[] {8, 9, 1, 2}, MMIOBridge.getShortsUnordered(0x2010, 4, 1));
        assertArrayEquals(new byte[] {5, 6, 7, 8}, MMIOBridge.getIntsUnordered(0x2016, 4, 2));

        // Address 0x3000 lies in no configured block and reads back empty, while a 3-byte write to
        // the 1-byte CONTROL register at 0x1000 returns -1.
        assertEquals(0, MMIOBridge.getValue(0x3000, 4).length);
        assertEquals(-1, MMIOBridge.setValue(0x1000, new byte[3]));
        assertEquals(0, MMIOBridge.finalize(1));
    }

    @Test
    public void eventFromThePanelIsPolledByTheDevice() throws Exception {
        MMIOEventGenPanel panel = IMPNGEmulatorTest.start().mmioPanel;
        final JTextField eventId = find(panel, JTextField.class).get(0);
        edt(() -> {
            // Timer's BUFFER is chosen as the event source, which is where the polled event's
            // address 0x1010 comes from.
            find(panel, JComboBox.class).get(0).setSelectedItem("Timer");
            find(panel, JComboBox.class).get(1).setSelectedItem("BUFFER");
            eventId.setText("-");
        });
        // An id that is not a number is refused and sends nothing.
        assertEquals("The event ID must be a whole number.", send(panel));
        edt(() -> eventId.setText("7"));
        assertEquals("The event was sent.", send(panel));
        // The poll runs on another thread under a five-second limit, so the test fails with a
        // timeout rather than hanging if no event arrives.
        int[] event = Executors.newSingleThreadExecutor().submit(MMIOBridge::pollNextEvent).get(5, TimeUnit.SECONDS);
        // The event carries the Timer's id 1, BUFFER's address 0x1010 and the id 7 typed in the
        // panel.
        assertArrayEquals(new int[] {1, 0x1010, 7}, event);
    }

    /** Clicks the panel's Send button and closes the message it shows. */
    private static Object send(MMIOEventGenPanel panel) throws Exception {
        // Only the button labelled Send Event is clicked, and the message it shows becomes the
        // result.
        for (JButton button : find(panel, JButton.class)) {
            if ("Send Event".equals(button.getText())) {
                return IMPNGEmulatorTest.message(button);
            }
        }
        throw new AssertionError("no Send Event button");
    }

    @Test
    public void devicesBlocksAndInitialContentsComeFromDeviceProperties() throws Exception {
        MMIOManager manager = IMPNGEmulatorTest.start().mmioManager;
        StringBuilder read = new StringBuilder();
        // Each device is written as id, name, ordering and event support, followed by the name,
        // type, hex address and size of each block, so one string comparison checks the whole
        // configuration.
        for (MMIODevice device : manager.getMMIODevices()) {
            read.append(device.getId() + " " + device.getName() + " " + device.getByteOrdering() + " "
                    + device.getEventSupported() + ":");
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                read.append(String.format(" %s %s %x %d", memory.getName(), memory.getType(),
                        memory.getAddress(), memory.getSize()));
            }
            read.append("; ");
        }
        assertEquals("1 Timer LITTLE true: CONTROL BYTE 1000 1 STATUS SHORT 1002 2 COUNTER INT 1004 4"
                + " BUFFER BLOCK 1010 8; 2 Sensor MIXED false: CONFIG INT 2000 4 SAMPLES BLOCK 2010 16; ",
                read.toString());
        // These are the initial contents from the device properties: BUFFER holds 1 to 8 and
        // CONFIG holds 0x11 0x22 0x33 0x44.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, MMIOBridge.getBytes(0x1010, 8));
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44}, MMIOBridge.getValue(0x2000, 4));
    }

    @Test
    public void missingKeysAreReportedByName() throws Exception {
        File file = folder.newFile("device.properties");
        FileWriter writer = new FileWriter(file);
        // The file declares one device but none of its keys, so each getter for device 0 throws
        // and names the missing key.
        writer.write("runtime.internal.deviceaccess.mmio.deviceCount = 1\n");
        writer.close();
        final MMIOConfigReader reader = new MMIOConfigReader(file.getPath());
        String key = "Property runtime.internal.deviceaccess.mmio.device0.";
        assertEquals(key + "name was not found.",
                assertThrows(IllegalArgumentException.class, () -> reader.getDeviceName(0)).getMessage());
        assertEquals(key + "id was not found.",
                assertThrows(IllegalArgumentException.class, () -> reader.getDeviceID(0)).getMessage());
        assertEquals(key + "eventSupported was not found.",
                assertThrows(IllegalArgumentException.class, () -> reader.getDeviceEventSupported(0)).getMessage());
    }

    @Test
    public void withoutDevicePropertiesTheTabAndPanelAreEmpty() throws Exception {
        final MMIOManager manager = new MMIOManager();
        // The work directory is the empty temporary folder, so start finds no device properties
        // and the device list stays empty.
        manager.setWorkdirHelper(new WorkdirHelper(folder.getRoot()));
        manager.setEmulatorId("IMPNG");
        manager.setMmioHandler(new MMIOHandler());
        manager.start();
        assertTrue(manager.getMMIODevices().isEmpty());
        // The tab and panel are built on the event thread against the device-less manager, and
        // both must report an empty configuration.
        edt(() -> {
            TabMMIO tab = new TabMMIO();
            tab.setMmioManager(manager);
            tab.start();
            MMIOEventGenPanel panel = new MMIOEventGenPanel();
            panel.setMmioManager(manager);
            panel.start();
            assertTrue(tab.isEmptyConfiguration() && panel.isEmptyConfiguration());
        });
    }
}
