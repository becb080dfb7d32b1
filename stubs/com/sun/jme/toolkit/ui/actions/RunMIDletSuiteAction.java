/*
 * Stand-in for the host emulator's run/install IMlet suite action: the way into the stand-in
 * application manager (AppManager), with its install, run and run-options dialogs.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.ueiproxy.AppManagerHelper;
import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Action running an IMlet suite; every command goes to the application manager, which answers
 * with events on its worker thread. Actions made from one another share one manager.
 */
public class RunMIDletSuiteAction extends AbstractAction {

    /**
     * Security domains offered by the install dialog.
     */
    private static final String[] DOMAINS = {"untrusted", "trusted", "minimum", "maximum", "manufacturer"};

    private final AppManager manager;

    /**
     * Creates an action with its own, empty application manager.
     */
    public RunMIDletSuiteAction() {
        this.manager = new AppManager();
    }

    /**
     * Creates an action over the application manager of another action.
     *
     * @param shared action whose manager is used
     */
    public RunMIDletSuiteAction(RunMIDletSuiteAction shared) {
        this.manager = shared.manager;
    }

    /**
     * Opens the run dialog.
     */
    public void actionPerformed(ActionEvent e) {
        runDialogAmsAction();
    }

    /**
     * Sets the listener of the manager's events (one listener per manager).
     */
    public void setAppEventListener(AppEventListener listener) {
        this.manager.setListener(listener);
    }

    /**
     * @return the installed suites
     * @throws AppManagerException never: the stand-in's suites are in memory
     */
    public List<MIDletSuiteDescriptor> getMIDletSuitesDescriptors() throws AppManagerException {
        return this.manager.getSuites();
    }

    /**
     * Run dialog: asks for a JAD file, installs its suite if needed (event 1), then event 14.
     */
    public void runDialogAmsAction() {
        String[] jad = askJad("Run IMlet Suite");
        if (jad != null) {
            this.manager.installAndRun(jad[0], jad[1]);
        }
    }

    /**
     * Install dialog (install set: asks for the JAD file and domain) or run-options dialog
     * (runOptions set: confirms, then runs the IMlet).
     *
     * @param install open the install dialog
     * @param runOptions confirm before running the IMlet
     * @param midlet IMlet to run when install is not set
     * @param title dialog title
     */
    public void runDialogAmsAction(boolean install, boolean runOptions, MIDletDescriptor midlet, String title) {
        if (install) {
            String[] jad = askJad(title);
            if (jad != null) {
                installMIDletSuite(jad[0], false, jad[1]);
            }
        } else if (!runOptions || (JOptionPane.showConfirmDialog(null, "Run " + midlet.getDisplayName() + " ("
                + midlet.getClassName() + ") of " + midlet.getSuiteName() + "?", title, JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.OK_OPTION)) {
            runMIDletSuite(midlet, midlet.getClassName(), AppManagerHelper.constructRunOptions(midlet.getRunFlags()));
        }
    }

    /**
     * Asks for the location of a JAD file and a security domain.
     *
     * @return location and domain, null when cancelled
     */
    private String[] askJad(String title) {
        final JTextField location = new JTextField(30);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("JAD files", "jad"));
            if (chooser.showOpenDialog(location) == JFileChooser.APPROVE_OPTION) {
                location.setText(chooser.getSelectedFile().getPath());
            }
        });
        JPanel row = new JPanel(new BorderLayout(5, 0));
        row.add(location, BorderLayout.CENTER);
        row.add(browse, BorderLayout.EAST);
        JComboBox<String> domain = new JComboBox<String>(DOMAINS);
        Object[] message = {"JAD file or URL:", row, "Security domain:", domain};
        int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        String text = location.getText().trim();
        return ((answer == JOptionPane.OK_OPTION) && !text.isEmpty()) ? new String[] {text, (String) domain.getSelectedItem()} : null;
    }

    /**
     * Starts an IMlet (event 258).
     *
     * @param midlet IMlet
     * @param className its class
     * @param options run options; the stand-in's device takes none
     */
    public void runMIDletSuite(MIDletDescriptor midlet, String className, String options) {
        this.manager.run(midlet, className);
    }

    /**
     * Stops a running IMlet (event 513, exit code 0).
     */
    public void stopMIDletSuite(MIDletDescriptor midlet) {
        this.manager.stop(midlet);
    }

    /**
     * Pauses an active IMlet (event 12).
     */
    public void pauseMIDlet(MIDletDescriptor midlet) {
        this.manager.pause(midlet);
    }

    /**
     * Resumes a paused IMlet (event 258).
     */
    public void resumeMIDlet(MIDletDescriptor midlet) {
        this.manager.resume(midlet);
    }

    /**
     * Removes an installed suite (event 256).
     */
    public void removeMIDletSuite(MIDletSuiteDescriptor suite) {
        this.manager.remove(suite);
    }

    /**
     * Installs a suite (event 1); an installed one is replaced after event 21 is answered yes,
     * or at once when force is set.
     *
     * @param url path or {@code file:} URL of the JAD file
     * @param force replace an installed suite without asking
     * @param domain security domain
     */
    public void installMIDletSuite(String url, boolean force, String domain) {
        this.manager.install(url, force, domain);
    }

    /**
     * Answers the update confirmation of event 21.
     */
    public void sendConfirmAnswer(boolean yes) {
        this.manager.answer(yes);
    }
}
