/*
 * Shows MIDlets as rows of a read-only three-column table, built on one flat list of descriptors
 * into which each installed suite is split. setData replaces the whole list. addSuiteDescriptor
 * and removeMIDletsSuite change one suite and then move the selection later on the event thread,
 * and updateMIDletStatus changes one row's state. Row lookups use Collections.binarySearch, so
 * every change goes through MIDletsList, which keeps the list in compareTo order. One shared
 * AMSTableCellRenderer paints every cell and calls back into getMIDletStatus for the row colour,
 * and the selection queries turn selected rows back into MIDlet or suite descriptors.
 */
package com.sun.impngemulator;

import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This class is  application management window table
 */
public class AMSTable extends JTable {

    /**
     * Pixels subtracted from the tooltip x position in getToolTipLocation, together with the
     * tooltip's left border inset.
     */
    private static final int TOOLTIP_UI_TEXT_GAP = 3;
    private static final int COLUMN_COUNT = 3;
    /**
     * Backing list for the model: a model row index is the index into this list.
     */
    private MIDletsList descriptors = new MIDletsList();
    /**
     * A single renderer is returned for every cell, and getToolTipText also uses it to measure a
     * cell's preferred width.
     */
    private AMSTableCellRenderer cellRenderer = new AMSTableCellRenderer();

    public AMSTable() {
        super();

        setAutoCreateColumnsFromModel(true);
        // Fresh default selection models are installed here; setSelection later casts the row
        // model to DefaultListSelectionModel, so it must stay that type.
        setSelectionModel(new DefaultListSelectionModel());
        getColumnModel().setSelectionModel(new DefaultListSelectionModel());
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        // With cell selection on but column selection off, clicks select whole rows, and several
        // separate row ranges can be selected together.
        setCellSelectionEnabled(true);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);

        // add vertical gap between table rows
        setShowGrid(false);
        setRowHeight(getRowHeight() + 1);

        // setShowGrid(false) turned off both kinds of line, so this call must come after it to
        // bring the vertical lines back.
        setShowVerticalLines(true);
        setIntercellSpacing(new Dimension(1, 0));

        setModel(new AbstractTableModel() {

            public Object getValueAt(int row, int column) {
                // Out-of-range rows yield null instead of an exception: the renderer then shows an
                // empty cell and getToolTipText shows no tooltip.
                if (row < 0 || row >= getRowCount()) {
                    return null;
                }
                MIDletDescriptor descr = descriptors.get(row);
                // Model columns 0, 1 and 2 show the suite name, the MIDlet display name and the
                // state as text; any other index yields null.
                switch (column) {
                    case 0:
                        return descr.getSuiteName();
                    case 1:
                        return descr.getDisplayName();
                    case 2:
                        return descr.getStateInStringMode();
                }
                return null;
            }

            public int getRowCount() {
                return descriptors.size();
            }

            public int getColumnCount() {
                return COLUMN_COUNT;
            }

            public String getColumnName(int column) {
                // The header text comes from toolkit resources, keyed by the column index appended
                // to a fixed prefix.
                return ToolkitResources.getString(
                        "IMP-NG.TABLE_IMLETS." + column); // NOI18N
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        });
    }

    /**
     * Only row selection changes reach the listener, since it is registered on the row selection
     * model and not on the column model.
     */
    void addListSelectionListener(ListSelectionListener listener) {
        getSelectionModel().addListSelectionListener(listener);
    }

    void removeListSelectionListener(ListSelectionListener listener) {
        getSelectionModel().removeListSelectionListener(listener);
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        return cellRenderer;
    }

    /**
     * A tooltip appears only when the cell text is cut off: the renderer's preferred width is
     * compared with the column's current width, and the full text is returned when it does not
     * fit.
     */
    public String getToolTipText(MouseEvent e) {
        int toolTipRow = rowAtPoint(e.getPoint());
        int toolTipCol = columnAtPoint(e.getPoint());
        if (toolTipRow >= 0 && toolTipCol >= 0) {
            Object value = getValueAt(toolTipRow, toolTipCol);
            if (value != null) {
                // The renderer is asked for the unselected, unfocused look, since only its
                // preferred size is used here.
                Component cellRendererComp = cellRenderer.getTableCellRendererComponent(this, value, false, false, toolTipRow, toolTipCol);
                TableColumn viewTableCol = getColumnModel().getColumn(toolTipCol);
                if (cellRendererComp.getPreferredSize().getWidth() >= viewTableCol.getWidth()) {
                    return cellRenderer.getCellValueText(value);
                }
            }
        }
        return null;
    }

    /**
     * Places the tooltip at the hovered cell's top edge, shifted left by the tooltip border inset
     * and the text gap, plus one pixel. Example: a cell at x=100 with a left inset of 1 gives x =
     * 100 + 1 - 1 - 3 = 97. Outside any cell the default location is used.
     */
    public Point getToolTipLocation(MouseEvent e) {
        int toolTipRow = rowAtPoint(e.getPoint());
        int toolTipCol = columnAtPoint(e.getPoint());
        if (toolTipRow >= 0 && toolTipCol >= 0) {
            Rectangle cellRect = getCellRect(toolTipRow, toolTipCol, false);
            if (cellRect != null) {
                Insets tooltipBorderInsets = createToolTip().getInsets();
                return new Point(
                        cellRect.x + 1 - tooltipBorderInsets.left - TOOLTIP_UI_TEXT_GAP,
                        cellRect.y);
            }
        }
        return super.getToolTipLocation(e);
    }

    /**
     * Returns the stored state of the MIDlet in a model row. Rows outside the list get 2, which
     * the renderer's colour switch does not match, so they keep the table foreground.
     */
    synchronized int getMIDletStatus(int row) {
        if (row >= 0 && row < descriptors.size()) {
            return descriptors.get(row).getState();
        }
        // status used for rows outside the table
        return 2;
    }

    public List<MIDletDescriptor> getSelectedMIDlets() {
        int[] selectedRows = getSelectedRows();
        if (selectedRows == null) {
            return Collections.<MIDletDescriptor>emptyList();
        }
        List<MIDletDescriptor> l = new ArrayList<MIDletDescriptor>(selectedRows.length);
        // Selected view rows are used directly as list indices, with no view-to-model conversion.
        for (int i : selectedRows) {
            l.add(descriptors.get(i));
        }
        return l;
    }

    /**
     * Builds a probe descriptor from the three keys and returns the first stored descriptor equal
     * to it by MIDletDescriptor.equals, or null. The scan is linear, not a binary search.
     */
    public MIDletDescriptor findMIDlet(String suiteName, String vendor,
            String className) {
        MIDletDescriptor pattern = new MIDletDescriptor(suiteName, vendor, className);
        for (MIDletDescriptor descr : descriptors) {
            if (descr.equals(pattern)) {
                return descr;
            }
        }
        return null;
    }

    /**
     * Only adjacent MIDlets sharing a suite key are merged, so keys A, A, B, A yield three suites.
     * Each suite carries the name, vendor, URL and domain of its first MIDlet.
     */
    public List<MIDletSuiteDescriptor> getSelectedMIDletSuites() {
        List<MIDletDescriptor> selectedMIDlets = getSelectedMIDlets();

        // The first pass only counts suites so the result list can be sized; the second pass
        // applies the same adjacent-key test, so both passes agree.
        int count = 0;

        // counting discintive MIDlet descriptors
        String lastKey = ""; // NOI18N
        for (MIDletDescriptor mdl : selectedMIDlets) {
            if (mdl.getSuiteKey().equals(lastKey)) {
                continue;
            }
            lastKey = mdl.getSuiteKey();
            count++;
        }

        List<MIDletSuiteDescriptor> result = new ArrayList<MIDletSuiteDescriptor>(count);

        // creating MIDlets descriptors array
        if (count > 0) {
            lastKey = ""; // NOI18N
            for (MIDletDescriptor mdl : selectedMIDlets) {
                if (mdl.getSuiteKey().equals(lastKey)) {
                    continue;
                }
                lastKey = mdl.getSuiteKey();
                MIDletSuiteDescriptor msd = new MIDletSuiteDescriptor(
                        mdl.getSuiteName(), mdl.getVendor());
                msd.setUrl(mdl.getUrl());
                msd.setDomain(mdl.getDomain());
                result.add(msd);
            }
        }
        return result;
    }

    /**
     * Scans all rows, not only selected ones, and keeps those whose suite key equals the given
     * suite's and which report running. Returns an empty list when none match.
     */
    public List<MIDletDescriptor> listRunningMIDlets(MIDletSuiteDescriptor msd) {
        List<MIDletDescriptor> result = new ArrayList<MIDletDescriptor>();
        String suiteKey = msd.getSuiteKey();
        for (MIDletDescriptor desc : descriptors) {
            if (desc.getSuiteKey().equals(suiteKey) && desc.isRunning()) {
                result.add(desc);
            }
        }
        return result;
    }

    /**
     * Firing a whole-table change makes JTable clear its selection, which is why
     * addSuiteDescriptor and removeMIDletsSuite set the selection afterwards.
     */
    private void refreshModel() {
        ((AbstractTableModel) getModel()).fireTableDataChanged();
    }

    /**
     * Replaces all rows: each suite is split into one descriptor per MIDlet, then initialize
     * clears the list and sorts the new contents, so input order does not matter.
     */
    public void setData(Collection<MIDletSuiteDescriptor> suites) {

        ArrayList<MIDletDescriptor> tableData = new ArrayList<MIDletDescriptor>();

        for (MIDletSuiteDescriptor msd : suites) {
            extractMIDletsDescriptors(msd, tableData);
        }

        descriptors.initialize(tableData);
        refreshModel();
    }

    /**
     * Selects exactly the given rows, each as its own one-row interval, and puts anchor and lead
     * on the smallest. An empty list returns early and leaves the current selection. The list is
     * sorted in place, so the caller's list is reordered.
     */
    private void setSelection(List<Integer> selection) {
        if (selection.isEmpty()) {
            return;
        }

        Collections.sort(selection);

        DefaultListSelectionModel selectionModel =
                (DefaultListSelectionModel) getSelectionModel();

        // get first row
        int nearestRow = selection.get(0);

        selectionModel.clearSelection();
        for (Integer selectedRow : selection) {
            selectionModel.addSelectionInterval(selectedRow, selectedRow);
        }
        selectionModel.setAnchorSelectionIndex(nearestRow);
        selectionModel.moveLeadSelectionIndex(nearestRow);

    }

    /**
     * Adds or replaces the MIDlets of one suite: an equal descriptor already present is removed
     * before insertion, so adding the same suite again does not duplicate rows.
     */
    public synchronized void addSuiteDescriptor(MIDletSuiteDescriptor msd) {
        List<MIDletDescriptor> belonged = new ArrayList<MIDletDescriptor>();

        extractMIDletsDescriptors(msd, belonged);

        descriptors.addAll(belonged);
        refreshModel();

        // it's necessary to refresh model before making selection

        final List<Integer> rowsToSelect = new ArrayList<Integer>();
        for (MIDletDescriptor mdl : belonged) {
            // The row of each new MIDlet is found by binary search on the already updated list.
            rowsToSelect.add(Collections.binarySearch(descriptors, mdl));
        }

        // Selection and scrolling are deferred to the event thread, after the data change has been
        // fired.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Tracks the smallest new row index so that the topmost added MIDlet is scrolled
                // into view.
                int nearestRow = -1;
                setSelection(rowsToSelect);
                for (Integer row : rowsToSelect) {
                    if (nearestRow < 0) {
                        nearestRow = row.intValue();
                    } else {
                        nearestRow = Math.min(nearestRow, row.intValue());
                    }
                }
                if (nearestRow >= 0) {
                    scrollRectToVisible(getCellRect(nearestRow, 0, true));
                }
            }
        });

    }

    /**
     * Turns a suite into one descriptor per MIDlet, pairing class name and display name by index
     * and copying the suite-wide fields into each. The display-name count drives the loop, so the
     * class-name array needs at least as many entries.
     */
    private void extractMIDletsDescriptors(MIDletSuiteDescriptor msd, List<MIDletDescriptor> dest) {
        for (int i = 0; i < msd.getDisplayNames().length; i++) {
            MIDletDescriptor descr =
                    new MIDletDescriptor(msd.getName(), msd.getVendor(),
                    msd.getClassNames()[i],
                    msd.getDisplayNames()[i],
                    msd.getVersion(), msd.getDescription(),
                    msd.getSize(), msd.getUrl(),
                    msd.getDomain(),
                    msd.getRunFlags());
            dest.add(descr);
        }

    }

    /**
     * Collects, in list order, every stored descriptor whose suite key matches the suite's.
     */
    private void collectBelongedMIDletsDescriptors(MIDletSuiteDescriptor msd,
            List<MIDletDescriptor> dest) {
        for (MIDletDescriptor mdl : descriptors) {
            if (msd.getSuiteKey().equals(mdl.getSuiteKey())) {
                dest.add(mdl);
            }
        }
    }

    /**
     * Finds the stored row equal by compareTo to the incoming descriptor, copies only its state
     * across and repaints just that row. Descriptors that are not found are ignored.
     */
    public synchronized void updateMIDletStatus(MIDletDescriptor descr) {
        final int row = Collections.binarySearch(descriptors, descr);
        if (row < 0) {
            return;
        }
        MIDletDescriptor mdl = descriptors.getElementAt(row);
        mdl.setState(descr.getState());
        ((AbstractTableModel) getModel()).fireTableRowsUpdated(row, row);
    }

    /**
     * Removes every row of the suite, then selects the row that takes the place of the removed
     * block. Example: in a 10-row table where the suite fills rows 3 to 5, the last row is 5, so
     * the target starts at 6 and drops by 3 to 3, where row 6 moves to. If the suite fills rows 7
     * to 9, the target is 9 - 3 = 6, the new last row. If it fills the whole table, the target is
     * negative and nothing is selected.
     */
    public synchronized void removeMIDletsSuite(MIDletSuiteDescriptor msd) {
        List<MIDletDescriptor> belonged = new ArrayList<MIDletDescriptor>();

        collectBelongedMIDletsDescriptors(msd, belonged);

        if (belonged.isEmpty()) {
            return;
        }
        Collections.sort(belonged);

        // A one-element array, so the deferred task can read and clamp the computed row.
        final int[] rowToSelect = new int[1];
        int lastMIDletRow = Collections.binarySearch(descriptors, belonged.get(belonged.size() - 1));
        if (lastMIDletRow != (descriptors.size() - 1)) {
            rowToSelect[0] = lastMIDletRow + 1;
        } else {
            rowToSelect[0] = lastMIDletRow;
        }

        rowToSelect[0] -= belonged.size();

        // removeAll matches by equals, unlike the binary searches above, which go by compareTo.
        descriptors.removeAll(belonged);
        refreshModel();

        if (rowToSelect[0] >= 0) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // Suites removed after this one may have shortened the table since.
                    rowToSelect[0] = Math.min(rowToSelect[0], descriptors.size() - 1);
                    if (rowToSelect[0] >= 0) {
                        setSelection(Arrays.asList(rowToSelect[0]));
                        scrollRectToVisible(getCellRect(rowToSelect[0], 0, true));
                    }
                }
            });

        }
    }

    /**
     * Each of these four checks scans the selected MIDlets and returns true at the first match, or
     * false when nothing is selected.
     */
    synchronized boolean isFoundRunningMIDlets() {
        for (MIDletDescriptor descriptor : getSelectedMIDlets()) {
            if (descriptor.isRunning()) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean isFoundNotRunningMIDlets() {
        for (MIDletDescriptor descriptor : getSelectedMIDlets()) {
            // MIDlets that report waiting for a remote debugger do not count as not running here.
            if (!descriptor.isRunning() && !descriptor.isWaitingRemoteDebug()) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean isFoundPausedMIDlets() {
        for (MIDletDescriptor descriptor : getSelectedMIDlets()) {
            // Matches stored state 1, while isFoundNotPausedMIDlets below matches state 0, so
            // MIDlets in any other state satisfy neither check.
            if (descriptor.getState() == 1) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean isFoundNotPausedMIDlets() {
        for (MIDletDescriptor descriptor : getSelectedMIDlets()) {
            if (descriptor.getState() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * List kept in MIDletDescriptor's natural order. initialize sorts in bulk, and single adds
     * insert at the position that OrderedListUtils.getIndexToInsert returns; the binary searches
     * above depend on this order.
     */
    private static class MIDletsList extends ArrayList<MIDletDescriptor>
            implements OrderedList<MIDletDescriptor> {

        private Comparator<MIDletDescriptor> comparator =
                new Comparator<MIDletDescriptor>() {

                    public int compare(MIDletDescriptor o1, MIDletDescriptor o2) {
                        return o1.compareTo(o2);
                    }
                };

        public int getLength() {
            return super.size();
        }

        public MIDletDescriptor getElementAt(int i) {
            return super.get(i);
        }

        public Comparator<MIDletDescriptor> getComparator() {
            return comparator;
        }

        @Override
        public boolean add(MIDletDescriptor o) {
            // An equal descriptor already present is dropped first, so adding it again replaces it
            // rather than duplicating it; add always reports true.
            super.remove(o);
            super.add(OrderedListUtils.getIndexToInsert(this, o), o);
            return true;
        }

        public void initialize(Collection<? extends MIDletDescriptor> mdlets) {
            clear();
            // super.addAll bypasses the overridden addAll and add, so duplicates in the input are
            // kept; the sort afterwards restores the order.
            super.addAll(mdlets);
            Collections.sort(this);
        }

        @Override
        public boolean addAll(Collection<? extends MIDletDescriptor> mdlets) {
            boolean result = false;
            for (MIDletDescriptor mdl : mdlets) {
                if (add(mdl)) {
                    result = true;
                }
            }
            return result;
        }
    }
}
