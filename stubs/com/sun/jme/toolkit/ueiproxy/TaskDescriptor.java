/*
 * Stand-in for the host emulator's task descriptor: the IMlet an AMS task event (paused, failed to
 * start, running, destroyed) is about, in the stand-in application manager's own payload format.
 */
package com.sun.jme.toolkit.ueiproxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A running IMlet: suite name, vendor, class name and exit code.
 */
public class TaskDescriptor {

    private final String name;
    private final String vendor;
    private final String className;
    private final int exitCode;

    public TaskDescriptor(String name, String vendor, String className, int exitCode) {
        this.name = name;
        this.vendor = vendor;
        this.className = className;
        this.exitCode = exitCode;
    }

    /**
     * Payload: suite name, vendor and class name (UTF), then the exit code (int).
     *
     * @return the serialized task
     * @throws IOException never, the bytes go to memory
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(this.name);
        out.writeUTF(this.vendor);
        out.writeUTF(this.className);
        out.writeInt(this.exitCode);
        return bytes.toByteArray();
    }

    /**
     * Reads a task written by {@link #serialize()}.
     *
     * @param info payload
     * @return the task, null on bad input
     */
    public static TaskDescriptor deserialize(byte[] info) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(info));
            return new TaskDescriptor(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the suite name
     */
    public String getName() {
        return this.name;
    }

    public String getVendor() {
        return this.vendor;
    }

    public String getClassName() {
        return this.className;
    }

    public int getExitCode() {
        return this.exitCode;
    }

    /**
     * Text telling why an IMlet ended.
     *
     * @param displayName IMlet name
     * @param exitCode its exit code
     * @return the text
     */
    public static String getExitReason(String displayName, int exitCode) {
        return displayName + " ended with exit code " + exitCode + ".";
    }
}
