package com.sun.impngemulator;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The main method builds the whole sample device; other tests build it through {@link #start()}.
 */
public class IMPNGEmulatorTest {

    /**
     * Builds, wires and starts the sample device on the event thread, as main does.
     */
    public static IMPNGEmulator start() throws Exception {
        final AtomicReference<IMPNGEmulator> emulator = new AtomicReference<IMPNGEmulator>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                emulator.set(new IMPNGEmulator());
            }
        });
        return emulator.get();
    }

    /**
     * Returns the components of this type inside the container, in depth-first order.
     */
    public static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Waits for a shown dialog.
     */
    public static JDialog dialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if ((window instanceof JDialog) && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Clicks the button on the event thread and closes the message dialog that the click shows.
     *
     * @return the dialog's message
     */
    public static Object message(JButton button) throws Exception {
        SwingUtilities.invokeLater(button::doClick);
        final JOptionPane pane = find(dialog(), JOptionPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return pane.getMessage();
    }

    @Test
    public void deviceWindowKeepsEveryTabAndEventsWindowEveryPanel() throws Exception {
        IMPNGEmulator emulator = start();

        JTabbedPane tabs = emulator.tabbedPane;
        String[] titles = {"Applications", "GPIO Pins", "GPIO Ports", "I2C", "SPI", "MMIO", "ADC", "Pulse Counters"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTitleAt(i));
        }
        JTabbedPane panels = (JTabbedPane) emulator.eventManager.getFrame().getContentPane().getComponent(0);
        String[] panelTitles = {"GPIO", "I2C Slaves", "SPI Slaves", "MMIO", "ADC", "Pulse Counters"};
        assertEquals(panelTitles.length, panels.getTabCount());
        for (int i = 0; i < panelTitles.length; i++) {
            assertEquals(panelTitles[i], panels.getTitleAt(i));
        }
    }
}
