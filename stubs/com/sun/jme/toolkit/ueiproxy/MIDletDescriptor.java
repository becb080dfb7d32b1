/*
 * Stand-in for the host emulator's MIDlet descriptor: one IMlet of an installed suite (a row of
 * the AMS table) with its run state.
 */
package com.sun.jme.toolkit.ueiproxy;

import java.util.Objects;

/**
 * An IMlet of a suite. Equality and order go by suite name, vendor and class name, suite first so
 * a suite's IMlets sit together. State: 0 active, 1 paused, 2 not running.
 */
public class MIDletDescriptor implements Comparable<MIDletDescriptor> {

    private final String suiteName;
    private final String vendor;
    private final String className;
    private String displayName;
    private String version;
    private String description;
    private int size;
    private String url;
    private String domain;
    private int runFlags;
    private int state = 2;
    private boolean waitStop;

    public MIDletDescriptor(String suiteName, String vendor, String className) {
        this.suiteName = suiteName;
        this.vendor = vendor;
        this.className = className;
    }

    public MIDletDescriptor(String suiteName, String vendor, String className, String displayName, String version,
            String description, int size, String url, String domain, int runFlags) {
        this(suiteName, vendor, className);
        this.displayName = displayName;
        this.version = version;
        this.description = description;
        this.size = size;
        this.url = url;
        this.domain = domain;
        this.runFlags = runFlags;
    }

    public String getSuiteName() {
        return this.suiteName;
    }

    public String getVendor() {
        return this.vendor;
    }

    public String getClassName() {
        return this.className;
    }

    public String getSuiteKey() {
        return MIDletSuiteDescriptor.suiteKey(this.suiteName, this.vendor);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getVersion() {
        return this.version;
    }

    public String getDescription() {
        return this.description;
    }

    public int getSize() {
        return this.size;
    }

    public String getUrl() {
        return this.url;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getRunFlags() {
        return this.runFlags;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Sets the state; a start from "not running" forgets an earlier stop request.
     *
     * @param state 0 active, 1 paused, 2 not running
     */
    public void setState(int state) {
        if ((state == 0) && (this.state == 2)) {
            this.waitStop = false;
        }
        this.state = state;
    }

    /**
     * @return the state's text
     */
    public String getStateInStringMode() {
        switch (this.state) {
            case 0:
                return "Running";
            case 1:
                return "Paused";
            default:
                return "Not running";
        }
    }

    public boolean isRunning() {
        return (this.state == 0) || (this.state == 1);
    }

    /**
     * Records that a stop was asked for, so the exit is expected.
     */
    public void setWaitStop() {
        this.waitStop = true;
    }

    public boolean isWaitStop() {
        return this.waitStop;
    }

    /**
     * The stand-in has no debugger connection, so no IMlet waits for one.
     *
     * @return false
     */
    public boolean isWaitingRemoteDebug() {
        return false;
    }

    public int compareTo(MIDletDescriptor o) {
        int result = this.suiteName.compareTo(o.suiteName);
        if (result == 0) {
            result = this.vendor.compareTo(o.vendor);
        }
        return (result != 0) ? result : this.className.compareTo(o.className);
    }

    public boolean equals(Object o) {
        return (o instanceof MIDletDescriptor) && (compareTo((MIDletDescriptor) o) == 0);
    }

    public int hashCode() {
        return Objects.hash(this.suiteName, this.vendor, this.className);
    }
}
