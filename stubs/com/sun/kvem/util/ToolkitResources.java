/*
 * Stand-in for the host emulator's localized resources: reads the project's strings bundle.
 */
package com.sun.kvem.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Localized texts. A text may mark its mnemonic with '&amp;' before the letter.
 */
public class ToolkitResources {

    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.sun.impngemulator.resources");

    public static ResourceBundle getBundle() {
        return BUNDLE;
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }

    public static String format(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }

    public static void setLocalizedText(AbstractButton button, String text) {
        int index = text.indexOf('&');
        button.setText(text.replace("&", ""));
        if (index >= 0 && index < text.length() - 1) {
            button.setMnemonic(text.charAt(index + 1));
            button.setDisplayedMnemonicIndex(index);
        }
    }

    public static void setLocalizedText(Action action, String text) {
        int index = text.indexOf('&');
        action.putValue(Action.NAME, text.replace("&", ""));
        if (index >= 0 && index < text.length() - 1) {
            action.putValue(Action.MNEMONIC_KEY, (int) Character.toUpperCase(text.charAt(index + 1)));
            action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, index);
        }
    }
}
