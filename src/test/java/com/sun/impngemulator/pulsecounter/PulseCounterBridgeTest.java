/*
 * Drives the two pulse counters of the sample device in three ways: through the static calls of
 * PulseCounterBridge, through the table of the pulse counter tab, and through the GPIO and Pulse
 * Counters panels of the event manager's window. startDevice calls IMPNGEmulatorTest.start before
 * each test and keeps the tab and both panels. The helpers find a pin by the title of its bordered
 * box and click it on the Swing event thread with invokeAndWait, so the tests read counter values
 * right after each click. Events that the device queues are read back with poll, which waits on
 * pollNextMessage in a thread of its own.
 */
package com.sun.impngemulator.pulsecounter;

import static com.sun.impngemulator.IMPNGEmulatorTest.find;
import static com.sun.impngemulator.pulsecounter.PulseCounterBridge.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.impngemulator.IMPNGEmulator;
import com.sun.impngemulator.IMPNGEmulatorTest;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Before;
import org.junit.Test;

/**
 * The pulse counters of the sample device as main builds it: the tab, the device calls, the
 * event panel and pulses made on the bound GPIO pins, with the counting rules of each type.
 */
public class PulseCounterBridgeTest {

    private TabPulseCounter tab;
    /**
     * These are tabs of the event manager's tabbed pane, found by their titles; the tests search
     * the pin and send controls inside them.
     */
    private Container gpio;
    private Container pulses;

    @Before
    public void startDevice() throws Exception {
        IMPNGEmulator emulator = IMPNGEmulatorTest.start();
        tab = emulator.pulseCounterTab;
        // The event manager's frame holds its tabs in a JTabbedPane, the first component of its
        // content pane.
        JTabbedPane panels = (JTabbedPane) emulator.eventManager.getFrame().getContentPane().getComponent(0);
        gpio = (Container) panels.getComponentAt(panels.indexOfTab("GPIO"));
        pulses = (Container) panels.getComponentAt(panels.indexOfTab("Pulse Counters"));
    }

    @Test
    public void tabShowsCountersAndPinFollowsBinding() throws Exception {
        JTable table = find(tab, JTable.class).get(0);
        // The table's row order is not relied on: row is whichever row names Counter 1, and 1 -
        // row is the other.
        int row = "Counter 1".equals(table.getValueAt(0, 1)) ? 0 : 1;
        assertEquals(Arrays.asList(0, "Counter 1", 0, "Falling edge only", "Pulse 1"), rowOf(table, row));
        assertEquals(Arrays.asList(1, "Counter 2", 1, "Positive pulse", "Pulse 2"), rowOf(table, 1 - row));
        List<Integer> updated = new ArrayList<Integer>();
        // Records the first row of every model change, so the test can show that binding and
        // closing each update only the bound counter's row.
        table.getModel().addTableModelListener(e -> updated.add(e.getFirstRow()));

        // Binding counter 0 to port 1 pin 9 takes the pin that Counter 2 shows as Pulse 2, and
        // closing puts back its configured Pulse 1.
        int handle = bindPulseCounterWithPin(0, 1, 9, 0, 0);
        assertEquals("Pulse 2", table.getValueAt(row, 4));
        close(handle);
        assertEquals("Pulse 1", table.getValueAt(row, 4));
        assertEquals(Arrays.asList(row, row), updated);
    }

    @Test
    public void deviceOpensCountsAndClosesCounters() {
        // The ids come back as one space-separated string in no fixed order, hence the sort.
        String[] ids = getCountersList().split(" ");
        Arrays.sort(ids);
        assertArrayEquals(new String[] {"0", "1"}, ids);
        // An unknown name gives 0, not -1.
        assertEquals(0, getPulseCounterHandleByName("Counter 3"));
        int first = getPulseCounterHandleByName("Counter 1");
        assertTrue(isValidCounterHandle(first));
        assertEquals("Counter 1", getPulseCounterNameByHandle(first));
        assertEquals(0, getPulseCounterIdByHandle(first));
        // Counter 0 is already open through first, so opening it by id again gives -1.
        assertEquals(-1, getPulseCounterHandleById(0));
        int second = getPulseCounterHandleByNumber(1, 2);
        assertEquals(1, getPulseCounterIdByHandle(second));
        close(first);
        // Counter 2 holds pin 9.
        assertEquals(-1, bindPulseCounterWithPin(0, 1, 9, 0, 0));
        close(second);
        // With pin 9 free again, binding counter 0 reopens it under the same handle value as
        // before.
        assertEquals(first, bindPulseCounterWithPin(0, 1, 9, 0, 0));

        // Between startCounting and stopCounting each counterValueChanged adds one, so two calls
        // count and the third, after the stop, does not.
        startCounting(first, -1);
        counterValueChanged(first);
        counterValueChanged(first);
        stopCounting(first);
        counterValueChanged(first);
        assertEquals(2, getPulseCounterValue(first));
        close(first);
        // Reopening counter 0 by id after close gives the same handle again.
        assertEquals(first, getPulseCounterHandleById(0));
    }

    @Test
    public void sendButtonMakesOnePulse() throws Exception {
        // With limit 1, the single pulse reaches the limit, so one click yields both a count of 1
        // and a queued {1, handle} message.
        int handle = getPulseCounterHandleById(1);
        startCounting(handle, 1);
        JTextField name = null;
        // The Pulse Counters panel names each counter in a text field, and the send button is the
        // first button in the same parent.
        for (JTextField field : find(pulses, JTextField.class)) {
            name = "Counter 2".equals(field.getText()) ? field : name;
        }
        JButton send = find(name.getParent(), JButton.class).get(0);
        // invokeAndWait returns only after the click has run on the event thread, so the count can
        // be read at once.
        SwingUtilities.invokeAndWait(() -> send.doClick());
        assertEquals(1, getPulseCounterValue(handle));
        assertArrayEquals(new int[] {1, handle}, poll(5000));
    }

    @Test
    public void pulsesOnBoundPinsAreCounted() throws Exception {
        int falling = getPulseCounterHandleByName("Counter 1");
        int positive = getPulseCounterHandleByName("Counter 2");
        startCounting(falling, -1);
        startCounting(positive, -1);
        // Pulse 1 starts low, so two toggles give one rise and one fall, and the falling-edge
        // counter sees one edge.
        toggle("Pulse 1");
        toggle("Pulse 1");
        assertEquals(1, getPulseCounterValue(falling));

        // 10 Hz for 400 ms, on the pin's wave generator: at least three whole positive pulses.
        JComponent wave = pin("Pulse 2");
        // The first two fields take the frequency and the duration, and the first button starts
        // the wave.
        SwingUtilities.invokeAndWait(() -> {
            find(wave, JTextField.class).get(0).setText("10");
            find(wave, JTextField.class).get(1).setText("400");
            find(wave, JButton.class).get(0).doClick();
        });
        // The pulses arrive over time, so the count is checked every 100 ms, at most 50 times,
        // about 5 s.
        for (int i = 0; i < 50 && getPulseCounterValue(positive) < 3; i++) {
            Thread.sleep(100);
        }
        assertTrue(getPulseCounterValue(positive) >= 3);

        // The Buttons port's Set: bit 0 is Button 1, port 0 pin 2, to which Counter 1 is bound here.
        close(falling);
        // Counter 0 is rebound from Pulse 1 to port 0 pin 2.
        falling = bindPulseCounterWithPin(0, 0, 2, 0, 0);
        startCounting(falling, -1);
        JComponent port = pin("Buttons");
        // Setting the port value to 1 and then 0 raises and lowers bit 0, which is one falling
        // edge on the bound pin.
        for (final int value : new int[] {1, 0}) {
            SwingUtilities.invokeAndWait(() -> {
                find(port, JSpinner.class).get(0).setValue(value);
                for (JButton button : find(port, JButton.class)) {
                    if ("Set".equals(button.getText())) {
                        button.doClick();
                    }
                }
            });
        }
        assertEquals(1, getPulseCounterValue(falling));
    }

    @Test
    public void edgesAndPulsesAreCountedByType() throws Exception {
        // The counter object outlives each close, so its type can be changed while it is closed,
        // and each reopening by name is expected to count with the new type.
        PulseCounter counter = INSTANCE.getConfiguration().getCountersMap()
            .get(getPulseCounterHandleByName("Counter 1"));
        close(counter.getHandle());
        // Opened on a low pin then high, low, high, low; opened on a high pin then low, high, low.
        // A pulse counts only once both of its edges are seen.
        int[][] counts = {{2, 1, 2, 2}, {2, 1, 1, 1}};
        // With high 0, four toggles from low give rises at toggles 1 and 3 and falls at 2 and 4.
        // With high 1, the rise before opening is not seen, and three toggles give falls at 1 and
        // 3 and a rise at 2. Each round ends with the pin low, so the next round starts from the
        // same state.
        for (int type = 0; type < 4; type++) {
            counter.setType(type);
            for (int high = 0; high < 2; high++) {
                if (high == 1) {
                    toggle("Pulse 1");
                }
                int handle = getPulseCounterHandleByName("Counter 1");
                startCounting(handle, -1);
                for (int i = high; i < 4; i++) {
                    toggle("Pulse 1");
                }
                // The message names the type and start level of a failing case.
                assertEquals("type " + type + " high " + high, counts[high][type], getPulseCounterValue(handle));
                close(handle);
            }
        }
    }

    @Test
    public void limitEventIsQueuedOnEachMultipleOfTheLimit() throws Exception {
        int handle = getPulseCounterHandleByName("Counter 2");
        startCounting(handle, -1);
        // With no limit, this change queues nothing, which the 200 ms poll checks.
        counterValueChanged(handle);
        assertNull(poll(200));
        // Five changes under limit 2 are expected to queue exactly two messages, as when counts 2
        // and 4 each queue one; a third poll then times out.
        startCounting(handle, 2);
        for (int i = 0; i < 5; i++) {
            counterValueChanged(handle);
        }
        assertArrayEquals(new int[] {1, handle}, poll(5000));
        assertArrayEquals(new int[] {1, handle}, poll(5000));
        assertNull(poll(200));
    }

    /** Clicks the toggle button of the GPIO events panel's input pin named name. */
    private void toggle(String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(pin(name), JToggleButton.class).get(0).doClick());
    }

    /** The box of the GPIO events panel titled with the pin's name. */
    private JComponent pin(String name) {
        // Scans every component of the GPIO panel and gives null when no titled box matches.
        for (JComponent c : find(gpio, JComponent.class)) {
            if (c.getBorder() instanceof TitledBorder && name.equals(((TitledBorder) c.getBorder()).getTitle())) {
                return c;
            }
        }
        return null;
    }

    /** The next message of the device's poll, or null if none comes within ms. */
    private static int[] poll(long ms) throws Exception {
        // pollNextMessage waits for a message, so it runs in its own thread, and get's timeout
        // bounds the wait.
        FutureTask<int[]> task = new FutureTask<int[]>(PulseCounterBridge::pollNextMessage);
        Thread thread = new Thread(task);
        thread.start();
        try {
            // If pollNextMessage throws, get rethrows it wrapped in ExecutionException, which
            // fails the test.
            return task.get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Ended before the next message is queued, so it takes none.
            thread.interrupt();
            // join waits until the interrupted thread has ended, so a later poll is the only
            // reader of the queue.
            thread.join();
            return null;
        }
    }

    /**
     * Reads one row's displayed values, column by column.
     */
    private static List<Object> rowOf(JTable table, int row) {
        List<Object> values = new ArrayList<Object>();
        for (int column = 0; column < table.getColumnCount(); column++) {
            values.add(table.getValueAt(row, column));
        }
        return values;
    }

}
