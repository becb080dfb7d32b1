/*
 * Checks GPIO on the sample device through three routes: the static GpioBridge calls, the widgets
 * of the GPIO events panel, and the Pins and Ports tab tables. Each test starts a fresh emulator
 * and stops the pin holder afterwards. Device messages arrive through poll as int arrays, which
 * these tests expect as {1, handle, value} for a pin, {2, handle, value} for a port, and {0} when
 * notification stops. Panel clicks go through edt so they run on the event thread before the
 * asserts read the results.
 */
package com.sun.impngemulator;

import static com.sun.impngemulator.IMPNGEmulatorTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GPIO on the sample device, then the rules it rests on. Pins 0 to 9 have the handles 1
 * to 10; the ports Buttons and Lines have 11 and 12.
 */
public class GpioTest {

    private IMPNGEmulator emulator;

    @Before
    public void setUp() throws Exception {
        emulator = IMPNGEmulatorTest.start();
    }

    /** Cancels the level-trigger timers, which would otherwise report to later devices. */
    @After
    public void tearDown() {
        emulator.pinsPorts.stop();
    }

    @Test
    public void pinsTabRowsFollowValueDirectionTriggerAndOutputMode() throws Exception {
        TableModel pins = table(1);
        List<Integer> updated = updatedRows(pins);
        assertEquals(10, pins.getRowCount());
        // Eight columns print as nine items here because the direction text "Both, output first"
        // holds a comma of its own. The cells are name, id, port, pin, direction, trigger, output
        // mode and value.
        assertEquals("[LED 2, 1, 0, 1, Both, output first, None, true, true]", row(pins, 1));

        // Three changes bring four row updates: one for LED 2's mode, two for reopening Alarm (row
        // 5) with direction 2, trigger 1 and a low value, and one for LED 1's value.
        GpioBridge.setPinOutputMode(GpioBridge.getPinHandleById(1), false);
        GpioBridge.pinOpenWithParams(1, 5, 2, 0, 1, false);
        GpioBridge.setPinValue(GpioBridge.getPinHandleById(0), true);
        assertEquals(Arrays.asList(1, 5, 5, 0), updated);
        assertEquals("[LED 2, 1, 0, 1, Both, output first, None, false, true]", row(pins, 1));
        assertEquals("[Alarm, 5, 1, 5, Both, input first, Falling edge, false, false]", row(pins, 5));
        // LED 1 has no comma in its direction, hence eight items.
        assertEquals("[LED 1, 0, 0, 0, Output, None, true, true]", row(pins, 0));
    }

    @Test
    public void portsTabRowsFollowValueAndOutputMode() throws Exception {
        TableModel ports = table(2);
        List<Integer> updated = updatedRows(ports);
        // Port cells are name, id, direction, output mode, value and maximum. Buttons has no comma
        // in its direction, while Lines does.
        assertEquals("[Buttons, 0, Input, false, 0, 3]", row(ports, 0));
        assertEquals("[Lines, 1, Both, input first, false, 3, 3]", row(ports, 1));

        int lines = GpioBridge.portHandleByName("Lines".getBytes());
        GpioBridge.setPortOutputMode(lines, true);
        GpioBridge.setPortValue(lines, 1);
        // All four updates are for row 1, the Lines port.
        assertEquals(Arrays.asList(1, 1, 1, 1), updated);
        assertEquals("[Lines, 1, Both, input first, true, 1, 3]", row(ports, 1));
    }

    @Test
    public void devicePinCalls() {
        int led2 = GpioBridge.getPinHandleById(1);
        // Handles are the id plus one, so id 1 gives handle 2. Asking again while the pin is open
        // gives BUSY, and an id that no pin has gives INVALID_HANDLE.
        assertEquals(2, led2);
        assertEquals(GpioBridge.BUSY, GpioBridge.getPinHandleById(1));
        assertEquals(GpioBridge.INVALID_HANDLE, GpioBridge.getPinHandleById(42));
        assertEquals(1, GpioBridge.getPinId(led2));
        assertEquals("LED 2", GpioBridge.getPinName(led2));
        assertEquals(0xabc0, GpioBridge.getPortPlatformIdByPin(led2));
        assertTrue(GpioBridge.getPinOutputMode(led2) && GpioBridge.getPinValue(led2));
        GpioBridge.setPinValue(led2, false);
        assertFalse(GpioBridge.getPinValue(led2));
        assertTrue(GpioBridge.setPinOutputMode(led2, false));
        // Setting the value of a pin switched to input leaves the value as it was.
        GpioBridge.setPinValue(led2, true); // an input keeps its value
        assertFalse(GpioBridge.getPinValue(led2));
        GpioBridge.pinClose(led2); // closing restores the configured mode and value
        assertTrue(GpioBridge.getPinOutputMode(led2) && GpioBridge.getPinValue(led2));

        // Names match in any case: "button 1" finds Button 1, handle 3.
        int button1 = GpioBridge.pinHandleByName("button 1".getBytes());
        assertEquals(3, button1);
        assertFalse(GpioBridge.setPinOutputMode(button1, true));
        // Port 0 pin 2 is Button 1, already open, so opening it by position is refused.
        assertEquals(GpioBridge.BUSY, GpioBridge.pinOpenWithParams(0, 2, 0, 0, 1, false));
        // Alarm, opened with direction 3 (the code of BOTH_INIT_OUTPUT in startGpio) and value
        // true, comes up in output mode and high.
        int alarm = GpioBridge.pinOpenWithParams(1, 5, 3, 0, 0, true);
        assertEquals(6, alarm);
        assertTrue(GpioBridge.getPinOutputMode(alarm) && GpioBridge.getPinValue(alarm));
        // All ten ids are listed, though several pins are open.
        assertEquals("0 1 2 3 4 5 6 7 8 9", GpioBridge.getPinList());
    }

    @Test
    public void devicePortCalls() {
        int buttons = GpioBridge.getPortHandleById(0);
        assertEquals(11, buttons);
        assertEquals(GpioBridge.BUSY, GpioBridge.portHandleByName("BUTTONS".getBytes()));
        assertEquals(0, GpioBridge.getPortId(buttons));
        assertEquals("Buttons", GpioBridge.getPortName(buttons));
        // Two member pins give 2 squared minus 1, that is 3.
        assertEquals(3, GpioBridge.getPortMaxValue(buttons));
        assertFalse(GpioBridge.setPortOutputMode(buttons, true));
        GpioBridge.setPortValue(buttons, 3); // an input keeps its value
        assertEquals(0, GpioBridge.getPortValue(buttons));
        GpioBridge.portClose(buttons);
        // Closing the port frees its handle, and the case-insensitive name lookup then returns the
        // same handle.
        assertEquals(buttons, GpioBridge.portHandleByName("buttons".getBytes()));

        // Member pins are listed four numbers apiece, port and pin first: here LED 1 (port 0 pin
        // 0) and LED 2 (port 0 pin 1). Opened with 3 and 2, the port starts in output mode at 2,
        // binary 10, so LED 1 is low and LED 2 high. Writing 1 then sets LED 1 (handle 1) high and
        // LED 2 (handle 2) low.
        int leds = GpioBridge.portOpenWithPins(new int[] {0, 0, 0, 0, 0, 1, 0, 0}, 3, 2);
        assertEquals(13, leds);
        assertTrue(GpioBridge.getPortOutputMode(leds));
        assertEquals(2, GpioBridge.getPortValue(leds));
        GpioBridge.setPortValue(leds, 1);
        assertTrue(GpioBridge.getPinValue(1) && !GpioBridge.getPinValue(2));
        // The port opened from pins is not listed; only the configured ports 0 and 1 are.
        assertEquals("0 1", GpioBridge.getPortList());
        GpioBridge.portClose(leds);
        assertFalse(GpioBridge.isValidPortHandle(leds));
        // Closing the port returns LED 2 to its configured high value.
        assertTrue(GpioBridge.getPinValue(2));

        // Line 2 is open, so a port of Line 1 and Line 2 is refused and Line 1 is left alone.
        GpioBridge.pinOpenWithParams(1, 7, 2, 0, 0, true);
        assertEquals(GpioBridge.BUSY, GpioBridge.portOpenWithPins(new int[] {1, 6, 0, 0, 1, 7, 0, 0}, 1, 0));
        Pin line1 = emulator.pinsPorts.getPin(7);
        assertEquals("5 2 true", line1.getTrigger() + " " + line1.getDirection() + " " + line1.getValue());
    }

    /** The stop message comes when the last notification stops. */
    @Test
    public void deviceIsNotifiedOfEdgesPortValuesStopAndLevels() throws Exception {
        Pin button1 = emulator.pinsPorts.getPin(3);
        // Handle 3 is Button 1, which has a falling-edge trigger, and handle 11 is the Buttons
        // port.
        GpioBridge.startPinNotifications(3);
        GpioBridge.startPortNotifications(11);
        button1.setBoolValueFromEmulator(true); // rising: not for a falling-edge trigger
        button1.setBoolValueFromEmulator(false);
        // Port value 2, binary 10, sets Button 2 high and Button 1 low.
        emulator.pinsPorts.getPort(11).setIntValueFromEmulator(2);
        GpioBridge.stopPinNotifications(3);
        GpioBridge.stopPortNotifications(11); // the last one stops
        assertArrayEquals(new int[] {1, 3, 0}, poll());
        assertArrayEquals(new int[] {2, 11, 2}, poll());
        assertArrayEquals(new int[] {0}, poll());

        GpioBridge.startPinNotifications(6);
        // Handle 6 is Alarm, which is high-level triggered, so going high is reported at once.
        emulator.pinsPorts.getPin(6).setBoolValueFromEmulator(true); // high level
        assertArrayEquals(new int[] {1, 6, 1}, poll());
    }

    @Test
    public void pinToggleNotifiesTheDevicePerTrigger() throws Exception {
        // Handle 4 is Button 2, which is rising-edge triggered. Three clicks from low go high,
        // low, high, so the two rising edges give two messages and the pin ends high.
        GpioBridge.startPinNotifications(4);
        final JToggleButton toggle = find(panel("Button 2"), JToggleButton.class).get(0);
        for (int i = 0; i < 3; i++) {
            edt(toggle::doClick);
        }
        assertTrue(GpioBridge.getPinValue(4));
        assertEquals("High", toggle.getText());
        // rising edges only
        assertArrayEquals(new int[] {1, 4, 1}, poll());
        assertArrayEquals(new int[] {1, 4, 1}, poll());
    }

    @Test
    public void waveGeneratorsCheckInputRunStopAndRunAll() throws Exception {
        final WaveGenerator wave = find(panel("Switch"), WaveGenerator.class).get(0);
        final List<JTextField> fields = find(wave, JTextField.class);
        final JButton start = find(wave, JButton.class).get(0);
        // Text that is not a number is wiped from field 0, and the values 20 and 100 leave Start
        // disabled.
        edt(() -> {
            fields.get(0).setText("x");
            fields.get(1).setText("100");
        });
        assertEquals("", fields.get(0).getText());
        edt(() -> fields.get(0).setText("20"));
        assertFalse(start.isEnabled());

        // Handle 5 is Switch, which is triggered on both edges, so the wave's first rise is
        // reported.
        GpioBridge.startPinNotifications(5);
        edt(() -> {
            fields.get(0).setText("10");
            start.doClick();
        });
        assertArrayEquals(new int[] {1, 5, 1}, poll());
        // Waits up to 100 times 20 ms, that is 2 s, for the short run to end on its own.
        for (int i = 0; i < 100 && wave.isStarted(); i++) {
            Thread.sleep(20);
        }
        assertFalse(wave.isStarted());
        edt(() -> {
            fields.get(1).setText("10000");
            start.doClick();
            // The generator's second button stops the long run started just before.
            find(wave, JButton.class).get(1).doClick();
        });
        assertFalse(wave.isStarted());

        final WaveGenerator other = find(panel("Button 1"), WaveGenerator.class).get(0);
        edt(() -> {
            find(other, JTextField.class).get(0).setText("1");
            find(other, JTextField.class).get(1).setText("10000");
            buttons("Start All").get(0).doClick();
        });
        assertTrue(wave.isStarted() && other.isStarted());
        edt(() -> buttons("Stop All").get(0).doClick());
        assertFalse(wave.isStarted() || other.isStarted());
    }

    /** The pins' listeners follow too, the toggles and the Pins tab rows. */
    @Test
    public void portSetChangesThePinsAndTellsTheDeviceAndPinListeners() throws Exception {
        GpioBridge.startPortNotifications(11);
        List<Integer> updated = updatedRows(table(1));
        final JSpinner spinner = find(panel("Buttons"), JSpinner.class).get(0);
        edt(() -> {
            spinner.setValue(3);
            buttons("Set").get(0).doClick();
        });
        assertArrayEquals(new int[] {2, 11, 3}, poll());
        assertTrue(GpioBridge.getPinValue(3) && GpioBridge.getPinValue(4));
        // invokeAndWait of an empty task returns only after the event-thread tasks queued before
        // it have run, so the toggle check below sees their effect.
        edt(() -> { });
        assertTrue(find(panel("Button 1"), JToggleButton.class).get(0).isSelected());
        // Rows 2 and 3 of the Pins table are Button 1 and Button 2.
        assertTrue(updated.containsAll(Arrays.asList(2, 3)));
    }

    /** For every panel of the external-events window. */
    @Test
    public void helpButtonOfEveryPanelRunsItsHelpAction() throws Exception {
        // The events window's first component is a tab pane with one panel per API, in the order
        // of the topics below. Each panel must hold exactly one Help button.
        JTabbedPane panels = (JTabbedPane) emulator.eventManager.getFrame().getContentPane().getComponent(0);
        String[] topics = {"GPIO", "I2C", "SPI", "MMIO", "ADC", "Pulse counters"};
        assertEquals(topics.length, panels.getTabCount());
        for (int i = 0; i < topics.length; i++) {
            int clicked = 0;
            for (JButton button : find((Container) panels.getComponentAt(i), JButton.class)) {
                if ("Help".equals(button.getText())) {
                    assertEquals("Help topic: " + topics[i], IMPNGEmulatorTest.message(button));
                    clicked++;
                }
            }
            assertEquals(1, clicked);
        }
    }

    /** Seen with a port of pins that may be inputs or outputs, also after a reopening by name. */
    @Test
    public void openPortInOutputModeSetsPinsThatMayBeInputs() {
        // Pulse 1 and Pulse 2 are configured as input-only pins, yet the port opened over them
        // accepts output mode and reads back the value 3 written to it.
        int pulses = GpioBridge.portOpenWithPins(new int[] {1, 8, 0, 0, 1, 9, 0, 0}, 2, 0);
        assertTrue(GpioBridge.setPortOutputMode(pulses, true));
        GpioBridge.setPortValue(pulses, 3);
        assertEquals(3, GpioBridge.getPortValue(pulses));

        // Closes Lines, handle 12, then reopens it by name before writing.
        GpioBridge.portClose(GpioBridge.getPortHandleById(1));
        int lines = GpioBridge.portHandleByName("Lines".getBytes());
        GpioBridge.setPortOutputMode(lines, true);
        GpioBridge.setPortValue(lines, 0);
        assertEquals(0, GpioBridge.getPortValue(lines));
    }

    /** The device changes which pins are inputs while a wave runs. */
    @Test
    public void outputModeChangeRebuildsThePanelOnceAndStopsRunningWaves() throws Exception {
        final WaveGenerator wave = find(panel("Switch"), WaveGenerator.class).get(0);
        edt(() -> {
            find(wave, JTextField.class).get(0).setText("1");
            find(wave, JTextField.class).get(1).setText("10000");
            wave.generateWaves();
        });
        // LED 2 turning into an input rebuilds the panel. The running wave stops, a single Help
        // button remains, and LED 2 gains a wave generator.
        GpioBridge.setPinOutputMode(GpioBridge.getPinHandleById(1), false); // LED 2 becomes an input
        assertFalse(wave.isStarted());
        assertEquals(1, buttons("Help").size());
        assertEquals(1, find(panel("LED 2"), WaveGenerator.class).size());
    }

    /** Closing a pin restores its level trigger with the trigger's timer. */
    @Test
    public void levelTriggerReportsAgainAfterAnEdgeTriggeredOpening() throws Exception {
        GpioBridge.pinClose(GpioBridge.pinOpenWithParams(1, 5, 0, 0, Pin.JAVACALL_TRIGGER_RISING_EDGE, false));
        // Reopened with a high-level trigger after an edge-triggered open and close, Alarm still
        // reports going high.
        int alarm = GpioBridge.pinOpenWithParams(1, 5, 0, 0, Pin.JAVACALL_TRIGGER_HIGH_LEVEL, false);
        GpioBridge.startPinNotifications(alarm);
        emulator.pinsPorts.getPin(alarm).setBoolValueFromEmulator(true);
        assertArrayEquals(new int[] {1, alarm, 1}, poll());
    }

    /** A pin opened alone keeps its own mode; opening as output and closing tell the listeners. */
    @Test
    public void pinOpenedAloneKeepsItsModeAndOpeningOrClosingTellsTheListeners() throws Exception {
        int line1 = GpioBridge.getPinHandleById(6); // a member of the closed port Lines
        assertTrue(GpioBridge.setPinOutputMode(line1, true));
        GpioBridge.setPinValue(line1, false);
        assertTrue(GpioBridge.getPinOutputMode(line1) && !GpioBridge.getPinValue(line1));

        final List<String> heard = new ArrayList<String>();
        emulator.pinsPorts.addPinChangeListener(new PinChangeValueListener() {
            public void pinValueChanged(int handle, boolean value) {
                heard.add(handle + " value " + value);
            }
            public void pinTriggerChanged(int handle, int trigger) {
            }
            public void pinDirectionChanged(int handle, int direction) {
            }
            public void pinOutputModeChanged(int handle, boolean outputMode) {
                heard.add(handle + " output " + outputMode);
            }
        });
        GpioBridge.pinClose(line1);
        int lines = GpioBridge.portHandleByName("Lines".getBytes());
        GpioBridge.setPortOutputMode(lines, true);
        GpioBridge.setPortValue(lines, 0);
        GpioBridge.portClose(lines);
        assertEquals(Arrays.asList("7 value true", "7 output false", "7 output true", "8 output true",
                "7 value false", "8 value false", "7 value true", "7 output false", "8 value true",
                "8 output false"), heard);

        int toggles = find(emulator.gpioPanel.getGUI(), JToggleButton.class).size();
        // Opening Pulse 1 as an output takes its toggle off the panel, and closing it brings the
        // toggle back.
        int pulse1 = GpioBridge.pinOpenWithParams(1, 8, Pin.JAVACALL_GPIO_OUTPUT_MODE, 0, 0, false);
        assertEquals(toggles - 1, find(emulator.gpioPanel.getGUI(), JToggleButton.class).size());
        GpioBridge.pinClose(pulse1);
        assertEquals(toggles, find(emulator.gpioPanel.getGUI(), JToggleButton.class).size());
    }

    private List<JButton> buttons(String text) {
        List<JButton> found = new ArrayList<JButton>();
        // Searches only the GPIO events panel and matches the text exactly.
        for (JButton button : find(emulator.gpioPanel.getGUI(), JButton.class)) {
            if (text.equals(button.getText())) {
                found.add(button);
            }
        }
        return found;
    }

    /** The GPIO events panel's part titled with a pin's or port's name. */
    private JComponent panel(String title) {
        for (JComponent c : find(emulator.gpioPanel.getGUI(), JComponent.class)) {
            // The first component in search order whose titled border carries the title wins. If
            // none is found, the test fails with the title as the message.
            if (c.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) c.getBorder()).getTitle())) {
                return c;
            }
        }
        throw new AssertionError(title);
    }

    /** The table model of the device window's tab at the index: 1 pins, 2 ports. */
    private TableModel table(int tab) {
        // Takes the first JTable inside the tab at that index of the device window.
        return find((Container) emulator.tabbedPane.getComponentAt(tab), JTable.class).get(0).getModel();
    }

    private static List<Integer> updatedRows(TableModel model) {
        final List<Integer> rows = new ArrayList<Integer>();
        // Records the first row of each change event; the listener stays on the model for the rest
        // of the test.
        model.addTableModelListener(e -> rows.add(e.getFirstRow()));
        return rows;
    }

    private static String row(TableModel model, int row) {
        List<Object> cells = new ArrayList<Object>();
        for (int column = 0; column < model.getColumnCount(); column++) {
            Object cell = model.getValueAt(row, column);
            // BooleanIcon cells are replaced by their boolean so the printed row shows true or
            // false.
            cells.add(cell instanceof BooleanIcon ? ((BooleanIcon) cell).getValue() : cell);
        }
        return cells.toString();
    }

    private static void edt(Runnable runnable) throws Exception {
        // Blocks until the task has run on the event thread; tasks queued earlier run first.
        SwingUtilities.invokeAndWait(runnable);
    }

    /** The device's next message; fails after a bounded wait rather than blocking. */
    private static int[] poll() throws Exception {
        // pollNextMessage runs on a daemon thread so that a call which never returns cannot keep
        // the JVM alive. get throws TimeoutException after 3 s.
        FutureTask<int[]> task = new FutureTask<int[]>(GpioBridge::pollNextMessage);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(3, TimeUnit.SECONDS);
    }
}
