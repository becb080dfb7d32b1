/*
 * Stand-in for the host emulator's string utilities.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    /**
     * Splits a list at commas and white space; empty items are dropped.
     */
    public static List<String> parseList(String list) {
        List<String> result = new ArrayList<String>();
        if (list != null) {
            for (String item : list.split("[,\\s]+")) {
                if (item.length() > 0) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
