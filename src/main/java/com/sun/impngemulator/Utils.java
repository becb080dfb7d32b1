/*
 * A static helper that gives IMP-NG tables a shared setup: single-cell selection, fixed column
 * order and widths, only vertical grid lines, and sorting on the first column that re-sorts on
 * model updates. Focus leaves the table with Tab and Shift+Tab only.
 */
package com.sun.impngemulator;

import java.awt.AWTKeyStroke;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public final class Utils {
    
    private Utils() {
    }
    
    /**
     * The table's model must already have at least one column, since column 0 is sorted below.
     */
    public static void prepareImpngTable(JTable table) {
        table.setAutoCreateColumnsFromModel(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setCellSelectionEnabled(true);
        table.setColumnSelectionAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setShowGrid(false);
        table.setRowHeight(table.getRowHeight()+1);
        table.setShowVerticalLines(true);
        // setShowGrid(false) turns off both line directions, and only vertical lines are then
        // turned back on. The 1-pixel horizontal spacing leaves room for them.
        table.setIntercellSpacing(new Dimension(1, 0));
        table.getTableHeader().setReorderingAllowed(false);
        // configure auto sorter
        table.setAutoCreateRowSorter(true);
        // The cast holds because setAutoCreateRowSorter(true) installs a TableRowSorter. One
        // toggle on column 0 gives an ascending sort.
        TableRowSorter trs = (TableRowSorter)table.getRowSorter();
        trs.toggleSortOrder(0);
        trs.setSortsOnUpdates(true);
        
        // move focus out of the table with Tab and Shift+Tab only
        table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                new HashSet<AWTKeyStroke>(Arrays.asList(
                        KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0))));
        // Replacing the backward set as well removes the default Ctrl-based traversal keys in both
        // directions.
        table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                new HashSet<AWTKeyStroke>(Arrays.asList(
                        KeyStroke.getKeyStroke(KeyEvent.VK_TAB,   InputEvent.SHIFT_MASK))));
    }
}
