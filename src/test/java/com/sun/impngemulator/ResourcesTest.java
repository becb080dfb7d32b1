package com.sun.impngemulator;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The strings bundle holds every key the code names.
 */
public class ResourcesTest {

    /** A key literal: one of the prefixes, a dot, the rest (so the bare name "IMP-NG" is no key). */
    private static final Pattern KEY = Pattern.compile("\"((?:IMP-NG|LAPI|RUN_MIDLET_SUITE)\\.[^\"]*)\"");

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.sun.impngemulator.resources");

    @Test
    public void everyKeyInTheCodeIsInTheBundle() throws IOException {
        TreeSet<String> missing = new TreeSet<String>();
        for (String key : keysInCode()) {
            // A literal ending with '.' is the prefix of a built key, checked below.
            if (!key.endsWith(".") && !this.bundle.containsKey(key)) {
                missing.add(key);
            }
        }
        assertTrue("missing keys: " + missing, missing.isEmpty());
    }

    @Test
    public void builtKeysAreInTheBundle() {
        for (int i = 0; i < 3; i++) {
            assertTrue(this.bundle.containsKey("IMP-NG.TABLE_IMLETS." + i));
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(this.bundle.containsKey("IMP-NG.TAB_PULSE_COUNTER.TABLE.COLUMN." + i));
            Integer.parseInt(this.bundle.getString("IMP-NG.TAB_PULSE_COUNTER.TABLE.COLUMN.WIDTH." + i));
        }
        for (String domain : new String[] {"UNTRUSTED", "TRUSTED", "MINIMUM", "MAXIMUM", "MANUFACTURER"}) {
            assertTrue(this.bundle.containsKey("RUN_MIDLET_SUITE.SECURITY_DOMAIN." + domain));
        }
    }

    /**
     * The resource keys named as string literals in the main sources and the host stand-ins.
     */
    private static List<String> keysInCode() throws IOException {
        List<String> keys = new ArrayList<String>();
        for (String root : new String[] {"src/main/java", "stubs"}) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(Paths.get(root))) {
                files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
            }
            for (Path file : files) {
                Matcher m = KEY.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        assertTrue(keys.size() > 100);
        return keys;
    }
}
