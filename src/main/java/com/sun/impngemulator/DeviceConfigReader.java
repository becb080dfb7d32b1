/*
 * Loads key-value settings from a text file into a map at construction and serves them as strings,
 * integers or booleans. Getters without a default throw IllegalArgumentException for a missing
 * key, and the integer getters throw NumberFormatException for non-numeric text.
 */
package com.sun.impngemulator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class DeviceConfigReader {
    private Map<String,String> configuration = new HashMap<String,String>();

    public DeviceConfigReader(String filePath,
            String sectionName) throws FileNotFoundException {
        Scanner scan = new Scanner(new FileInputStream(filePath));
        while (scan.hasNextLine()) {
            String line = scan.nextLine();
            // A line is kept if the section name appears anywhere in it, not only as a prefix, so
            // the key keeps that text. Example: section gpio and line gpio.pin1 = 5 store key
            // gpio.pin1 with value 5.
            int sectionFlagBegin = line.indexOf(sectionName);
            if (sectionFlagBegin == -1) {
                continue;
            }
            int equalitySign = line.indexOf("=");
            // Lines with no '=' or ending in '=' are skipped. The key ends at the first '=', and a
            // later line with the same key overwrites the earlier value.
            if (equalitySign != -1 && equalitySign != line.length()-1) {
                configuration.put(line.substring(0, equalitySign).trim(),
                        line.substring(equalitySign+1).trim());
            }
        }
        scan.close();
    }

    public String getValue(String key) {
        String result = configuration.get(key);
        if (result == null) {
            throw new IllegalArgumentException("Property " + key + " was not found.");
        }
        return result;
    }

    public String getValue(String key, String defaultValue) {
        String result = configuration.get(key);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    public int getIntValue(String key) {
        String result = configuration.get(key);
        if (result == null) {
            throw new IllegalArgumentException("Property " + key + " was not found.");
        }
        return Integer.parseInt(result);
    }

    public int getIntValue(String key, int defaultValue) {
        String result = configuration.get(key);
        if (result == null) {
            return defaultValue;
        }
        return Integer.parseInt(result);
    }

    public boolean getBooleanValue(String key) {
        String result = configuration.get(key);
        if (result == null) {
            throw new IllegalArgumentException("Property " + key + " was not found.");
        }
        // Gives true only for the text true in any letter case; anything else gives false.
        return Boolean.parseBoolean(result);
    }
}
