/*
 * Drives the application-management tab of the sample device through its buttons and checks its
 * table of installed suites, its dialogs and the manager's event codes. Before each test the
 * manager's listener is replaced by one that passes each AMS event to the tab when target is set
 * and then queues the event code, so await can check the codes in order and then wait for the
 * event thread to finish the tab's work. Buttons are clicked with invokeLater because their
 * actions can open modal dialogs, which dialog and answer then find and answer from the test
 * thread. After each test every window is disposed.
 */
package com.sun.impngemulator;

import static com.sun.impngemulator.IMPNGEmulatorTest.dialog;
import static com.sun.impngemulator.IMPNGEmulatorTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;
import com.sun.jme.toolkit.ueiproxy.TaskDescriptor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The application-management tab of the sample device, on the stand-in application
 * manager. Dialogs open on the event thread and are answered from the test.
 */
public class TabAmsTest {

    /**
     * Indices of the buttons in the buttons panel, in component order; click relies on this order.
     */
    private static final int INSTALL = 0, UPDATE = 1, INFO = 2, RUN = 3, SUSPEND = 4, RESUME = 5, STOP = 6, REMOVE = 7;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IMPNGEmulator emulator;
    private AMSTable table;
    private JPanel buttons;
    /** The sample JAD of the README. */
    private final String demo = new File("stubs/demo.jad").getAbsolutePath();
    /** Where the manager's events go; the codes are queued once it has them. */
    private volatile AppEventListener target;
    /**
     * Codes are added on the manager's thread and taken on the test thread, hence a blocking
     * queue.
     */
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

    @Before
    public void start() throws Exception {
        emulator = IMPNGEmulatorTest.start();
        target = emulator.tabAms;
        // The tab is expected to hold the table's scroll pane first and the button panel second.
        table = (AMSTable) ((JScrollPane) emulator.tabAms.getComponent(0)).getViewport().getView();
        buttons = (JPanel) emulator.tabAms.getComponent(1);
        emulator.runAction.setAppEventListener(new AppEventListener() {
            public void handleAppEvent(int objectId, String eventId, int value) {
            }

            public void handleAmsEvent(byte[] info, int eventCode) {
                if (target != null) {
                    target.handleAmsEvent(info, eventCode);
                }
                // The code is queued only after the tab has been called, so await cannot return
                // before the tab has seen the event.
                events.add(eventCode);
            }
        });
    }

    @After
    public void dispose() throws Exception {
        // Disposing every window closes any dialog a failed test left open, so the next test's
        // dialog() finds only its own.
        edt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    public void loadsInstalledSuitesGroupedAndColouredByState() throws Exception {
        // With target null the install event is queued but never reaches the tab, so the table
        // stays empty until the test sends event -1 itself, after which the two IMlets of the
        // suite are expected as rows.
        target = null;
        emulator.runAction.installMIDletSuite(demo, false, "trusted");
        await(1);
        assertEquals(0, table.getRowCount());
        edt(() -> emulator.tabAms.handleAmsEvent(null, -1));
        assertEquals(2, table.getRowCount());
        // State 0 is expected to render as Running in red and state 1 as Paused in blue; only the
        // first row of a suite shows the suite name, and the second row's first cell is blank.
        table.findMIDlet("Demo", "Acme", "demo.Blinker").setState(0);
        table.findMIDlet("Demo", "Acme", "demo.Sensor").setState(1);
        edt(() -> {
            assertEquals("Demo Red|Blinker Red|Running Red|", cell(0, 0) + cell(0, 1) + cell(0, 2));
            assertEquals(" Blue|Sensor Blue|Paused Blue|", cell(1, 0) + cell(1, 1) + cell(1, 2));
        });
    }

    @Test
    public void installButtonAsksForTheJadAndSelectsTheNewRows() throws Exception {
        click(INSTALL);
        JDialog dialog = dialog();
        // The JAD path goes into the dialog's first text field on the event thread, before OK is
        // pressed.
        edt(() -> find(dialog, JTextField.class).get(0).setText(demo));
        answer(JOptionPane.OK_OPTION);
        await(1);
        assertEquals(2, table.getRowCount());
        assertEquals(2, table.getSelectedRowCount());
    }

    @Test
    public void updateStopsRunningImletsAndReinstallsWithTheSameDomain() throws Exception {
        startBlinker("manufacturer");
        click(UPDATE);
        // With Blinker running, Update first warns that IMlets are running; the codes then
        // expected are 513 (stopped), 256 (removed) and 1 (installed), as the other tests show
        // them.
        assertTrue(answer(JOptionPane.OK_OPTION).contains("are running"));
        await(513, 256, 1);
        MIDletDescriptor blinker = table.findMIDlet("Demo", "Acme", "demo.Blinker");
        assertFalse(blinker.isRunning());
        // The reinstalled suite and its IMlet keep the domain of the first install.
        assertEquals("manufacturer", blinker.getDomain());
        assertEquals("manufacturer", emulator.runAction.getMIDletSuitesDescriptors().get(0).getDomain());
    }

    @Test
    public void infoShowsTheSelectedImletsOrAnError() throws Exception {
        click(INFO);
        // With nothing installed there is no selection, so Info shows an error message instead of
        // details.
        assertTrue(answer(JOptionPane.OK_OPTION).contains("No IMlet is selected."));
        emulator.runAction.installMIDletSuite(demo, false, "trusted");
        await(1);
        // Row 1 is the Sensor row of the Demo suite.
        edt(() -> table.setRowSelectionInterval(1, 1));
        click(INFO);
        JDialog info = dialog();
        String text = text(info);
        for (String field : new String[] {"Demo", "Acme", "1.0", "Blinks and senses", "Sensor", "demo.Sensor", "Trusted", demo}) {
            // Each field must match a whole line, which text provides by putting every label and
            // text component on its own line.
            assertTrue(field, text.contains("\n" + field + "\n"));
        }
        edt(info::dispose);
    }

    @Test
    public void runStartsNoneOneOrSeveralSelectedAndEvent14() throws Exception {
        click(RUN);
        JDialog run = dialog();
        edt(() -> find(run, JTextField.class).get(0).setText(demo));
        answer(JOptionPane.OK_OPTION);
        // Run on a JAD path installs the suite (1) and then sends 14.
        await(1, 14);
        // event 14 selected the suite's two IMlets: the selection dialog runs the one chosen
        JDialog select = dialog();
        edt(() -> {
            // Index 1 is Sensor; hiding the dialog is what closes it, after which only Sensor is
            // expected to run.
            find(select, JList.class).get(0).setSelectedIndex(1);
            select.setVisible(false);
        });
        await(258);
        assertEquals("Not running, Running", state("Demo", "Blinker") + ", " + state("Demo", "Sensor"));
        edt(() -> table.setRowSelectionInterval(0, 0));
        click(RUN);
        // With only Blinker selected, Run asks for confirmation first.
        assertTrue(answer(JOptionPane.OK_OPTION).contains("Run Blinker"));
        await(258);
        assertEquals("Running", state("Demo", "Blinker"));
        emulator.runAction.installMIDletSuite(jad("Other", "1.0"), false, "trusted");
        await(1);
        // Run now starts both IMlets of Other, giving two 258 events, with no dialog to answer.
        click(RUN);
        await(258, 258);
        assertEquals("Running, Running", state("Other", "Blinker") + ", " + state("Other", "Sensor"));
    }

    @Test
    public void suspendResumeAndStopTheSelectedImlet() throws Exception {
        startBlinker("trusted");
        click(SUSPEND);
        // Suspend sends 12, Resume sends 258 and Stop sends 513.
        await(12);
        assertEquals("Paused", state("Demo", "Blinker"));
        click(RESUME);
        await(258);
        assertEquals("Running", state("Demo", "Blinker"));
        click(STOP);
        await(513);
        assertEquals("Not running", state("Demo", "Blinker"));
    }

    @Test
    public void removeConfirmsAndConfirmsAgainForRunningSuites() throws Exception {
        startBlinker("trusted");
        click(REMOVE);
        // Removing a suite with a running IMlet asks twice: once to remove, then once more because
        // IMlets are running.
        assertTrue(answer(JOptionPane.OK_OPTION).contains("Remove the selected suite?"));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("are running"));
        await(513, 256);
        assertEquals(0, table.getRowCount());
    }

    @Test
    public void removingTwoIdleSuitesAtOnceLeavesAnEmptyTableAndItsButtons() throws Exception {
        emulator.runAction.installMIDletSuite(demo, false, "trusted");
        emulator.runAction.installMIDletSuite(jad("Other", "1.0"), false, "trusted");
        await(1, 1);
        // Exceptions thrown on any thread, the event thread included, are collected instead of
        // printed, so the test can require that removing all four rows at once throws none; the
        // previous handler is restored in finally.
        BlockingQueue<Throwable> thrown = new LinkedBlockingQueue<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // Rows 0 to 3 are the two IMlets of each of the two suites.
            edt(() -> table.setRowSelectionInterval(0, 3));
            click(REMOVE);
            assertTrue(answer(JOptionPane.OK_OPTION).contains("Remove the 2 selected suites?"));
            await(256, 256);
            assertEquals("[]", thrown.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(0, table.getRowCount());
        // With no rows left, only Install and Run are expected to stay visible.
        assertEquals("Install... Run ", visibleButtons());
    }

    @Test
    public void updateConfirmationTellsTheVersionAndSendsTheAnswer() throws Exception {
        emulator.runAction.installMIDletSuite(demo, false, "trusted");
        await(1);
        String newer = jad("Demo", "2.0");
        emulator.runAction.installMIDletSuite(newer, false, "trusted");
        // Installing version 2.0 over 1.0 sends 21 and the tab asks; Yes is expected to lead to
        // removal (256) and install (1).
        await(21);
        assertTrue(answer(JOptionPane.YES_OPTION).contains("An older version of the suite is installed. Update it with the version from " + newer));
        await(256, 1);
        assertEquals("2.0", table.findMIDlet("Demo", "Acme", "demo.Blinker").getVersion());
        emulator.runAction.installMIDletSuite(demo, false, "trusted");
        await(21);
        // Reinstalling the older JAD is refused with No.
        assertTrue(answer(JOptionPane.NO_OPTION).contains("A newer version of the suite is installed."));
        // after No the next command's event comes first: nothing was reinstalled
        emulator.runAction.removeMIDletSuite(new MIDletSuiteDescriptor("Demo", "Acme"));
        await(256);
    }

    @Test
    public void stateEventsShowErrorsAndButtonsFollowTheSelection() throws Exception {
        MIDletDescriptor blinker = startBlinker("trusted");
        // With a running IMlet selected, the visible buttons include Suspend and Stop but not Run.
        assertEquals("Install... Update Info... Suspend Stop Remove ", visibleButtons());
        // Starting Blinker again while it runs is expected to give event 515 and an error dialog.
        emulator.runAction.runMIDletSuite(blinker, "demo.Blinker", "");
        await(515);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("Cannot start Blinker"));
        // This 513 event, with exit code 3, is handed to the tab directly from the test, so it
        // goes past the listener and is never queued.
        emulator.tabAms.handleAmsEvent(new TaskDescriptor("Demo", "Acme", "demo.Blinker", 3).serialize(), 513);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("Blinker ended with exit code 3."));
        // The empty task waits until the tab has finished with the event before the buttons are
        // read.
        edt(() -> { });
        assertEquals("Install... Update Info... Run Remove ", visibleButtons());
        // Event 13 is expected to show that the IMlet could not be started.
        emulator.tabAms.handleAmsEvent(new TaskDescriptor("Demo", "Acme", "demo.Blinker", -1).serialize(), 13);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("The IMlet could not be started."));
    }

    /**
     * Installs the suite of the demo JAD with the domain, starts its IMlet Blinker and selects it alone.
     */
    private MIDletDescriptor startBlinker(String domain) throws Exception {
        // The IMlet is started only after its suite is in the table, since findMIDlet reads the
        // table.
        emulator.runAction.installMIDletSuite(demo, false, domain);
        await(1);
        MIDletDescriptor blinker = table.findMIDlet("Demo", "Acme", "demo.Blinker");
        emulator.runAction.runMIDletSuite(blinker, "demo.Blinker", "");
        await(258);
        // Selecting row 0 alone makes the buttons act on Blinker only.
        edt(() -> table.setRowSelectionInterval(0, 0));
        return blinker;
    }

    /**
     * Writes the JAD of a suite of vendor Acme with the IMlets Blinker and Sensor, as the sample JAD.
     */
    private String jad(String name, String version) throws Exception {
        // TemporaryFolder.newFile fails if the file already exists, so each name and version pair
        // can be written once per test.
        File file = folder.newFile(name + version + ".jad");
        Files.write(file.toPath(), ("MIDlet-Name: " + name + "\nMIDlet-Vendor: Acme\nMIDlet-Version: " + version
                + "\nMIDlet-Description: Blinks and senses\nMIDlet-Jar-Size: 100\nMIDlet-1: Blinker, , demo.Blinker\n"
                + "MIDlet-2: Sensor, , demo.Sensor\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Takes the manager's next events, checks their codes, then lets the tab finish handling them.
     */
    private void await(int... codes) throws Exception {
        for (int code : codes) {
            // Each code must arrive within five seconds; a timeout makes poll return null, which
            // fails the equality check.
            assertEquals(Integer.valueOf(code), events.poll(5, TimeUnit.SECONDS));
        }
        // The first empty task runs after what the tab posted while handling the events, and the
        // second after anything those tasks posted in turn.
        edt(() -> { });
        edt(() -> { });
    }

    private void click(int button) {
        // invokeLater leaves the test thread free when the click opens a modal dialog, which would
        // block invokeAndWait.
        SwingUtilities.invokeLater(() -> ((JButton) buttons.getComponent(button)).doClick());
    }

    /**
     * Answers the shown option dialog with the value.
     *
     * @return the dialog's texts
     */
    private static String answer(Object value) throws Exception {
        JDialog dialog = dialog();
        // Setting the pane's value is what closes the dialog, so its texts are read first.
        String text = text(dialog);
        edt(() -> find(dialog, JOptionPane.class).get(0).setValue(value));
        return text;
    }

    /**
     * @return the texts of the labels and text components in the container, one a line
     */
    private static String text(Container container) {
        // The leading newline lets callers match a whole line as "\n" + field + "\n".
        StringBuilder text = new StringBuilder("\n");
        for (Component child : container.getComponents()) {
            if ((child instanceof JLabel) || (child instanceof JTextComponent)) {
                // Labels and text components add their own text, and their children are not
                // searched.
                text.append((child instanceof JLabel) ? ((JLabel) child).getText() : ((JTextComponent) child).getText()).append('\n');
            } else if (child instanceof Container) {
                text.append(text((Container) child));
            }
        }
        return text.toString();
    }

    /**
     * @return the rendered text of the cell, on a coloured row with " Red" or " Blue", and "|"
     */
    private String cell(int row, int column) {
        // prepareRenderer applies the table's row colouring, so the foreground read here is the
        // one the table paints with.
        JLabel label = (JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column);
        Color color = label.getForeground();
        // For example, a red row's first cell gives "Demo Red|".
        return label.getText() + (Color.RED.equals(color) ? " Red" : Color.BLUE.equals(color) ? " Blue" : "") + "|";
    }

    private String state(String suite, String imlet) {
        // Every suite in these tests has vendor Acme and IMlet classes in the demo package.
        return table.findMIDlet(suite, "Acme", "demo." + imlet).getStateInStringMode();
    }

    private String visibleButtons() {
        StringBuilder text = new StringBuilder();
        for (Component button : buttons.getComponents()) {
            // Hidden buttons are skipped, and each text is followed by a space, hence the trailing
            // space in the expected strings.
            if ((button instanceof JButton) && button.isVisible()) {
                text.append(((JButton) button).getText()).append(' ');
            }
        }
        return text.toString();
    }

    private static void edt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }
}
