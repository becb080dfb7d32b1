/*
 * Stand-in for the host emulator's MIDlet suite descriptor: an IMlet suite as read from its JAD
 * file, written to and read from the stand-in application manager's own event payloads.
 */
package com.sun.jme.toolkit.ueiproxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * An IMlet suite: JAD attributes, install URL, security domain and run flags. Suites are equal
 * when name and vendor are.
 */
public class MIDletSuiteDescriptor {

    private final String name;
    private final String vendor;
    private String version;
    private String description;
    private int size;
    private String url;
    private String domain;
    private int runFlags;
    private String[] classNames = new String[0];
    private String[] displayNames = new String[0];

    public MIDletSuiteDescriptor(String name, String vendor) {
        this.name = name;
        this.vendor = vendor;
    }

    /**
     * Reads a suite from its JAD file: {@code MIDlet-Name}, {@code MIDlet-Vendor},
     * {@code MIDlet-Version}, {@code MIDlet-Description}, {@code MIDlet-Jar-Size} and
     * {@code MIDlet-<n>: name, icon, class} from 1 on.
     *
     * @param location path or {@code file:} URL of the JAD file
     * @return the suite, its URL the JAD file's URL
     * @throws IOException when the file cannot be read or lacks name, vendor or IMlets
     */
    public static MIDletSuiteDescriptor readJad(String location) throws IOException {
        URL jad = location.startsWith("file:") ? new URL(location) : new File(location).getAbsoluteFile().toURI().toURL();
        Properties attributes = new Properties();
        try (Reader in = new InputStreamReader(jad.openStream(), StandardCharsets.UTF_8)) {
            attributes.load(in);
        }
        String name = attributes.getProperty("MIDlet-Name");
        String vendor = attributes.getProperty("MIDlet-Vendor");
        if ((name == null) || (vendor == null)) {
            throw new IOException(location + ": MIDlet-Name or MIDlet-Vendor missing");
        }
        MIDletSuiteDescriptor suite = new MIDletSuiteDescriptor(name.trim(), vendor.trim());
        suite.version = attributes.getProperty("MIDlet-Version", "").trim();
        suite.description = attributes.getProperty("MIDlet-Description", "").trim();
        suite.size = Integer.parseInt(attributes.getProperty("MIDlet-Jar-Size", "0").trim());
        suite.url = jad.toString();
        List<String> classes = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (int n = 1; attributes.getProperty("MIDlet-" + n) != null; n++) {
            String[] parts = attributes.getProperty("MIDlet-" + n).split(",", -1);
            if (parts.length < 3) {
                throw new IOException(location + ": MIDlet-" + n + " is not \"name, icon, class\"");
            }
            names.add(parts[0].trim());
            classes.add(parts[2].trim());
        }
        if (classes.isEmpty()) {
            throw new IOException(location + ": no MIDlet-1");
        }
        suite.classNames = classes.toArray(new String[0]);
        suite.displayNames = names.toArray(new String[0]);
        return suite;
    }

    /**
     * Payload: name, vendor (UTF); version, description (optional UTF); size (int); URL, domain
     * (optional UTF); run flags, IMlet count (int); per IMlet class name and display name (UTF).
     * An optional UTF is a boolean "present" followed by the text when present.
     *
     * @return the serialized suite
     * @throws IOException never, the bytes go to memory
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(this.name);
        out.writeUTF(this.vendor);
        writeOptional(out, this.version);
        writeOptional(out, this.description);
        out.writeInt(this.size);
        writeOptional(out, this.url);
        writeOptional(out, this.domain);
        out.writeInt(this.runFlags);
        out.writeInt(this.classNames.length);
        for (int i = 0; i < this.classNames.length; i++) {
            out.writeUTF(this.classNames[i]);
            out.writeUTF(this.displayNames[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a suite written by {@link #serialize()}.
     *
     * @param info payload
     * @return the suite, null on bad input
     */
    public static MIDletSuiteDescriptor deserializeMIDletDescriptor(byte[] info) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(info));
            MIDletSuiteDescriptor suite = new MIDletSuiteDescriptor(in.readUTF(), in.readUTF());
            suite.version = readOptional(in);
            suite.description = readOptional(in);
            suite.size = in.readInt();
            suite.url = readOptional(in);
            suite.domain = readOptional(in);
            suite.runFlags = in.readInt();
            int count = in.readInt();
            suite.classNames = new String[count];
            suite.displayNames = new String[count];
            for (int i = 0; i < count; i++) {
                suite.classNames[i] = in.readUTF();
                suite.displayNames[i] = in.readUTF();
            }
            return suite;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Payload of a start error: the count (int), then each text (UTF).
     *
     * @param error suite name, vendor and IMlet display name
     * @return the serialized error
     * @throws IOException never, the bytes go to memory
     */
    public static byte[] serializeStartAppError(String... error) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(error.length);
        for (String text : error) {
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a start error written by {@link #serializeStartAppError(String...)}.
     *
     * @param info payload
     * @return suite name, vendor and IMlet display name; null on bad input
     */
    public static String[] deserializeStartAppError(byte[] info) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(info));
            String[] error = new String[in.readInt()];
            for (int i = 0; i < error.length; i++) {
                error[i] = in.readUTF();
            }
            return error;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeOptional(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readOptional(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Key of a suite, the same for the suite and its IMlets.
     */
    static String suiteKey(String name, String vendor) {
        return name + '\u0000' + vendor;
    }

    public String getSuiteKey() {
        return suiteKey(this.name, this.vendor);
    }

    public String getName() {
        return this.name;
    }

    public String getVendor() {
        return this.vendor;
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

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getRunFlags() {
        return this.runFlags;
    }

    public String[] getClassNames() {
        return this.classNames;
    }

    public String[] getDisplayNames() {
        return this.displayNames;
    }

    public boolean equals(Object o) {
        return (o instanceof MIDletSuiteDescriptor) && Objects.equals(this.name, ((MIDletSuiteDescriptor) o).name)
                && Objects.equals(this.vendor, ((MIDletSuiteDescriptor) o).vendor);
    }

    public int hashCode() {
        return Objects.hash(this.name, this.vendor);
    }
}
