/*
 * Wraps a boolean so it can be sorted, false before true, and shown as one of two icons loaded
 * once, when the class loads.
 */
package com.sun.impngemulator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Icon wrapper class for a boolean value that can be compared. */
class BooleanIcon implements Comparable<BooleanIcon> {

    /**
     * The resource names start with a slash, so they resolve against the class path root.
     */
    private static final Icon ICON_TRUE = new ImageIcon(BooleanIcon.class.getResource("/icon-high.png"));
    private static final Icon ICON_FALSE = new ImageIcon(BooleanIcon.class.getResource("/icon-low.png"));
    private boolean value;

    public BooleanIcon(boolean value) {
        this.value = value;
    }

    public int compareTo(BooleanIcon o) {
        return ((Boolean) this.value).compareTo(Boolean.valueOf(o.value));
    }

    public Icon getIcon() {
        return value ? ICON_TRUE : ICON_FALSE;
    }

    public boolean getValue() {
        return value;
    }
}
