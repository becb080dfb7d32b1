/*
 * Stand-in for the device's application management system behind RunMIDletSuiteAction: keeps the
 * installed IMlet suites and the running IMlets in memory and answers every command with the AMS
 * events TabAms handles, sent in order on its own worker thread.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;
import com.sun.jme.toolkit.ueiproxy.TaskDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * In-memory application manager. Event codes: 1 suite installed, 12 paused, 13 failed to start,
 * 14 run a suite, 21 update confirmation, 256 suite removed, 258 running, 513 destroyed, 515
 * start error.
 */
class AppManager {

    /**
     * A command run on the worker thread.
     */
    private interface Command {
        void run() throws Exception;
    }

    private final List<MIDletSuiteDescriptor> suites = new CopyOnWriteArrayList<MIDletSuiteDescriptor>();

    /**
     * States (0 active, 1 paused) of the running IMlets by {@link #taskKey}.
     */
    private final Map<String, Integer> tasks = new ConcurrentHashMap<String, Integer>();

    /**
     * Answers to update confirmations.
     */
    private final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<Boolean>();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AMS");
        thread.setDaemon(true);
        return thread;
    });

    private volatile AppEventListener listener;

    void setListener(AppEventListener listener) {
        this.listener = listener;
    }

    List<MIDletSuiteDescriptor> getSuites() {
        return new ArrayList<MIDletSuiteDescriptor>(this.suites);
    }

    /**
     * Installs a suite (event 1). An installed suite of the same name and vendor is replaced
     * (256, then 1), unless force is set only after event 21 has been answered yes.
     */
    void install(String location, boolean force, String domain) {
        execute(() -> install(read(location, domain), force));
    }

    /**
     * Installs a suite unless installed already, then asks to run it (event 14).
     */
    void installAndRun(String location, String domain) {
        execute(() -> {
            MIDletSuiteDescriptor suite = read(location, domain);
            int index = this.suites.indexOf(suite);
            if (index < 0) {
                install(suite, true);
            } else {
                suite = this.suites.get(index);
            }
            send(14, suite.serialize());
        });
    }

    /**
     * Starts an IMlet: 258, or 13 when its suite or class is not installed, or 515 when it runs
     * already.
     */
    void run(MIDletDescriptor midlet, String className) {
        execute(() -> {
            int index = this.suites.indexOf(new MIDletSuiteDescriptor(midlet.getSuiteName(), midlet.getVendor()));
            if ((index < 0) || !Arrays.asList(this.suites.get(index).getClassNames()).contains(className)) {
                send(13, new TaskDescriptor(midlet.getSuiteName(), midlet.getVendor(), className, -1).serialize());
            } else if (this.tasks.putIfAbsent(taskKey(midlet.getSuiteName(), midlet.getVendor(), className), 0) != null) {
                send(515, MIDletSuiteDescriptor.serializeStartAppError(midlet.getSuiteName(), midlet.getVendor(), midlet.getDisplayName()));
            } else {
                send(258, task(midlet, 0));
            }
        });
    }

    /**
     * Pauses an active IMlet (event 12).
     */
    void pause(MIDletDescriptor midlet) {
        execute(() -> {
            if (this.tasks.replace(taskKey(midlet), 0, 1)) {
                send(12, task(midlet, 0));
            }
        });
    }

    /**
     * Resumes a paused IMlet (event 258).
     */
    void resume(MIDletDescriptor midlet) {
        execute(() -> {
            if (this.tasks.replace(taskKey(midlet), 1, 0)) {
                send(258, task(midlet, 0));
            }
        });
    }

    /**
     * Stops a running IMlet (event 513, exit code 0).
     */
    void stop(MIDletDescriptor midlet) {
        execute(() -> {
            if (this.tasks.remove(taskKey(midlet)) != null) {
                send(513, task(midlet, 0));
            }
        });
    }

    /**
     * Removes an installed suite (event 256).
     */
    void remove(MIDletSuiteDescriptor suite) {
        execute(() -> {
            int index = this.suites.indexOf(suite);
            if (index >= 0) {
                remove(index);
            }
        });
    }

    /**
     * Answers the pending update confirmation.
     */
    void answer(boolean yes) {
        this.answers.add(yes);
    }

    private void install(MIDletSuiteDescriptor suite, boolean force) throws Exception {
        int index = this.suites.indexOf(suite);
        if (index >= 0) {
            if (!force) {
                int order = compareVersions(suite.getVersion(), this.suites.get(index).getVersion());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(suite.getUrl());
                out.writeInt((order < 0) ? 17 : ((order > 0) ? 32 : 39));
                this.answers.clear();
                send(21, bytes.toByteArray());
                if ((this.listener == null) || !this.answers.take()) {
                    return;
                }
            }
            remove(index);
        }
        this.suites.add(suite);
        send(1, suite.serialize());
    }

    private void remove(int index) throws Exception {
        MIDletSuiteDescriptor suite = this.suites.remove(index);
        String prefix = taskKey(suite.getName(), suite.getVendor(), "");
        this.tasks.keySet().removeIf(key -> key.startsWith(prefix));
        send(256, suite.serialize());
    }

    private static MIDletSuiteDescriptor read(String location, String domain) throws Exception {
        MIDletSuiteDescriptor suite = MIDletSuiteDescriptor.readJad(location);
        suite.setDomain(domain);
        return suite;
    }

    /**
     * Compares dotted version numbers part by part; a missing or non-numeric part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\.");
        String[] y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int result = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String taskKey(String suiteName, String vendor, String className) {
        return suiteName + '\u0000' + vendor + '\u0000' + className;
    }

    private static String taskKey(MIDletDescriptor midlet) {
        return taskKey(midlet.getSuiteName(), midlet.getVendor(), midlet.getClassName());
    }

    private static byte[] task(MIDletDescriptor midlet, int exitCode) throws Exception {
        return new TaskDescriptor(midlet.getSuiteName(), midlet.getVendor(), midlet.getClassName(), exitCode).serialize();
    }

    private void send(int code, byte[] info) {
        AppEventListener target = this.listener;
        if (target != null) {
            target.handleAmsEvent(info, code);
        }
    }

    /**
     * Runs a command on the worker thread; a failure (such as an unreadable JAD file) is shown in
     * an error message.
     */
    private void execute(Command command) {
        this.worker.execute(() -> {
            try {
                command.run();
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, String.valueOf(e.getMessage()),
                        "Application manager", JOptionPane.ERROR_MESSAGE));
            }
        });
    }
}
