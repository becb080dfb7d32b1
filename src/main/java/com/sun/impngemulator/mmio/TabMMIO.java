package com.sun.impngemulator.mmio;

import com.oracle.jme.toolkit.deviceaccess.mmio.MMIOHandler;
import com.sun.impngemulator.HexViewPanel;
import com.sun.impngemulator.ImpngTableCellRenderer;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * Represents the 'MMIO' tab.
 */
public class TabMMIO extends JPanel implements ConfigDependentTab {

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(TabMMIO.class);

    /** Identify number view card. */
    private static final String NUMBER_VIEW = "NUMBER_VIEW";

    /** Identify hex view card. */
    private static final String HEX_VIEW = "HEX_VIEW";

    /** MMIO manager. */
    private MMIOManager mmioManager;

    /** MMIO handler. */
    private MMIOHandler mmioHandler;

    /** Devices drop-down box. */
    private JComboBox devicesBox;

    /** MMIO device properties panel. */
    private MMIOPropertiesPanel propertiesPanel;

    /** Memory blocks table. */
    private JTable memoryBlocksTable;

    /** For display number value. */
    private JTextArea numberViewPanel;

    /** For display raw memory as a hex values. */
    private HexViewPanel hexViewPanel;

    /** Contains number view and hex view. */
    private JPanel valuePanel;

    /**
     * Sets the title of Tab.
     *
     * @param id the tab title resource id
     */
    public void setTitle(final String id) {
        this.setName(ToolkitResources.getString(id));
    }

    /**
     * Set MMIO manager.
     * @param mmioManager the MMIO manager
     */
    public void setMmioManager(final MMIOManager mmioManager) {
        // This must be called before start(), because building the UI and registering listeners
        // both read mmioManager. The handler is captured once here.
        this.mmioManager = mmioManager;
        this.mmioHandler = mmioManager.getMMIOHandler();
    }

    /**
     * Initializes the tab.
     */
    public void start() {
        // createUI must run first, because the listeners attach to devicesBox, memoryBlocksTable
        // and mmioManager created or used there.
        this.createUI();
        this.setListeners();
    }

    /**
     * Creates the tab content.
     */
    private void createUI() {
        this.setLayout(new BorderLayout(0, 0));
        this.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.add(this.getMainPanel(), BorderLayout.CENTER);
    }

    /**
     * Creates the main panel.
     * @return MMIO Main panel
     */
    private JPanel getMainPanel() {
        final JLabel devicesLabel = new JLabel(
                ToolkitResources.getString("IMP-NG.TAB_MMIO.DEVICES.LABEL"));

        List<MMIODevice> devices = mmioManager.getMMIODevices();
        MMIODeviceItem[] items = new MMIODeviceItem[devices.size()];
        for (int i = 0; i < items.length; i++) {
            MMIODeviceTableModel tableModel = new MMIODeviceTableModel(devices.get(i));
            items[i] = new MMIODeviceItem(tableModel);
        }

        // A JComboBox built from a non-empty array selects its first item. This matches the first
        // device given to the properties panel and table below.
        devicesBox = new JComboBox(items);
        devicesBox.setRenderer(new DefaultListCellRenderer() {

            /**
             * Returns the cell renderer with adjusted text.
             *
             * @param list The JList we're painting.
             * @param value The value returned by list.getModel().getElementAt(index).
             * @param index The cell's index.
             * @param isSelected True if the specified cell was selected.
             * @param cellHasFocus True if the specified cell has the focus.
             * @return A component whose paint() method will render the
             *  specified value.
             * @see JList
             */
            public Component getListCellRendererComponent(
                    final JList list, final Object value,
                    final int index, final boolean isSelected,
                    final boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The label text is read after super has set it from value.toString(), which is
                // the formatted device name from MMIODeviceItem.
                c.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.TAB_MMIO.DEVICES.A11Y_NAME") + " " + this.getText());
                return c;
            }

        });
        devicesLabel.setLabelFor(devicesBox);

        propertiesPanel = new MMIOPropertiesPanel();
        // With no devices the properties panel gets no device, and the table keeps its default
        // empty model.
        if (items.length > 0) {
            propertiesPanel.setDevice(items[0].getTableModel().getDevice());
        }

        final ImpngTableCellRenderer renderer = new ImpngTableCellRenderer();

        // Memory block table
        memoryBlocksTable = new JTable() {
            /**
             * Returns the cell renderer that applies to the specified cell.
             *
             * @param   row     the row to be queried
             * @param   column  the column to be queried
             * @return  the shared cell renderer
             */
            public TableCellRenderer getCellRenderer(final int row,
                    final int column) {
                return renderer;
            }

            /**
             * Returns the tool tip text for a particular mouse event on the
             *  component. Return tooltip only when it is needed (to cover
             *  truncated text only).
             *
             * @param e The mouse event.
             * @return Tooltip text .
             */
            public String getToolTipText(final MouseEvent e) {

                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if ((row < 0) || (column < 0)) {
                    return null;
                }

                Object value = this.getValueAt(row, column);

                String tip = null;
                if ((value instanceof String)
                        || (value instanceof Integer)) {

                    TableCellRenderer cellRenderer =
                        this.getCellRenderer(row, column);

                    // The renderer is queried as unselected and unfocused, so the measured width
                    // depends only on the value.
                    Component c = cellRenderer.getTableCellRendererComponent(
                            this, value, false, false, row, column);

                    TableColumn tableColumn = this.getColumnModel().getColumn(
                            column);

                    // A tooltip is returned only when the rendered text is at least as wide as the
                    // column, that is, when the cell text is cut off.
                    if (c.getPreferredSize().getWidth()
                            >= tableColumn.getWidth()) {
                        tip = ((value instanceof String)
                                ? (String) value : value.toString());
                    }
                }
                return tip;
            }
        };

        // Set default model - model for first device
        if (items.length > 0) {
            // The initial table model is the first device's, so it matches the first combo item.
            memoryBlocksTable.setModel(items[0].getTableModel());
        }
        prepareTable(memoryBlocksTable);
        memoryBlocksTable.getAccessibleContext()
                .setAccessibleName(ToolkitResources.getString(
                        "IMP-NG.TAB_MMIO.MEMORY_BLOCKS.A11Y_NAME"));

        //MMIO Value panel - number view and hex view
        valuePanel = new JPanel(new CardLayout());
        numberViewPanel = new JTextArea();
        numberViewPanel.getAccessibleContext().setAccessibleName(
                ToolkitResources.getString(
                        "IMP-NG.TAB_MMIO.NUMBER_VIEW_PANEL.A11Y_NAME"));
        numberViewPanel.setEditable(false);
        numberViewPanel.setFont(numberViewPanel.getFont().deriveFont(12.0f));

        hexViewPanel = new HexViewPanel();

        valuePanel.add(numberViewPanel, NUMBER_VIEW);
        valuePanel.add(hexViewPanel, HEX_VIEW);

        // Panel with a grid bag layout:
        JPanel mmioPanel = new JPanel();
        mmioPanel.setLayout(new GridBagLayout());

        // Add label and drop-down box
        mmioPanel.add(devicesLabel, new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        mmioPanel.add(devicesBox, new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        mmioPanel.add(propertiesPanel, new GridBagConstraints(0, 1, 2, 1, 0.0,
                0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane memtablePane = new JScrollPane(memoryBlocksTable);
        JScrollPane valuePane = new JScrollPane(valuePanel);
        final JSplitPane splitPane =
                new JSplitPane(JSplitPane.VERTICAL_SPLIT, memtablePane,
                        valuePane);
        // The memory table starts with 150 pixels above the value pane.
        splitPane.setDividerLocation(150);

        mmioPanel.add(splitPane, new GridBagConstraints(
                0, 2, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        return mmioPanel;
    }

    /**
     * Add all listeners.
     */
    private void setListeners() {

        // Change table model for 'MMIO devices' dropbox
        devicesBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                // Get selected device.
                MMIODeviceItem selectedDeviceItem =
                    (MMIODeviceItem) devicesBox.getSelectedItem();

                // JTable.setModel clears the selection and, because autoCreateRowSorter is on,
                // installs a new unsorted row sorter. So the row read below is usually -1, and the
                // ascending sort set in prepareTable applies only to the first device's model.
                memoryBlocksTable.setModel(selectedDeviceItem.getTableModel());

                int modelRowNumber = -1;
                int rowNumber = memoryBlocksTable.getSelectedRow();

                // MMIO register - table model row and view row can be
                // different.
                MMIODevice device =
                    selectedDeviceItem.getTableModel().getDevice();

                // Update MMIO properties panel for new device
                propertiesPanel.setDevice(device);

                // Row is selected
                if (rowNumber >= 0) {
                    // The view row can differ from the model row once the sorter reorders rows.
                    // The model row is used as an index into getRawMemoryBlocks, so table rows
                    // must keep the same order as that list.
                    modelRowNumber = memoryBlocksTable.
                            convertRowIndexToModel(rowNumber);
                    RawMemory rawMemory =
                            device.getRawMemoryBlocks().get(modelRowNumber);
                    updateValuePanel(device, rawMemory);
                } else {
                    // No row selected: clear the right panel
                    hexViewPanel.clear();
                    numberViewPanel.setText("");
                }
            }
        });

        memoryBlocksTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {

                public void valueChanged(final ListSelectionEvent e) {
                    MMIODeviceItem selectedDeviceItem = (MMIODeviceItem)
                            devicesBox.getSelectedItem();
                    // There is no selected item when the device list is empty.
                    if (selectedDeviceItem == null) {
                        return;
                    }

                    int modelRowNumber = -1;
                    // Get selected row
                    int rowNumber = memoryBlocksTable.getSelectedRow();

                    // MMIO register - table model row and view row can be
                    // different.
                    MMIODevice device =
                        selectedDeviceItem.getTableModel().getDevice();

                    // Row is selected
                    if (rowNumber >= 0) {
                        modelRowNumber = memoryBlocksTable.
                                convertRowIndexToModel(rowNumber);
                        RawMemory rawMemory =
                                device.getRawMemoryBlocks().get(modelRowNumber);
                        updateValuePanel(device, rawMemory);
                    } else {
                        // No row selected: clear the right panel
                        hexViewPanel.clear();
                        numberViewPanel.setText("");
                    }
                }
            });


        mmioManager.setValueChangedListener(
                new ValueChangedListener() {
                    @Override
                    public void valueChanged(final int deviceId,
                            final String memoryName) {
                        // The selection is read on the event dispatch thread, where the user
                        // changes it.
                        if (!SwingUtilities.isEventDispatchThread()) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    valueChanged(deviceId, memoryName);
                                }
                            });
                            return;
                        }

                        // Get selected device.
                        MMIODeviceItem selectedDeviceItem =
                            (MMIODeviceItem) devicesBox.getSelectedItem();
                        if (selectedDeviceItem == null) {
                            return;
                        }
                        final MMIODevice device =
                            selectedDeviceItem.getTableModel().getDevice();

                        // Data in another MMIO device have been changed: skip
                        if (device.getId() != deviceId) {
                            return;
                        }

                        // It seems that data from selected device has been
                        // changed, but we should check current selected
                        // memory block.
                        int viewRowNumber = memoryBlocksTable.getSelectedRow();
                        final RawMemory rawMemory;
                        if (viewRowNumber >= 0) {
                            int modelRowNumber = memoryBlocksTable.
                                    convertRowIndexToModel(viewRowNumber);
                            rawMemory = device.getRawMemoryBlocks().get(
                                        modelRowNumber);

                            // A change is shown only when it hits the selected device and the
                            // currently selected block, matched by name.
                            if (!rawMemory.getName().equals(memoryName)) {
                                // These are different memory blocks
                                return;
                            }

                            // The panel update is posted to the event dispatch thread, behind
                            // the events already queued there.
                            SwingUtilities.invokeLater(
                                    new Runnable() {
                                        public void run() {
                                            updateValuePanel(device,
                                                    rawMemory);
                                        }
                                    });
                        } else {
                            // No row selected: skip
                            return;
                        }
                    }
                });
    }

    /**
     * Update right panel for new rawMemory.
     *
     * @param device Memory device
     * @param rawMemory Raw memory
     */
    private void updateValuePanel(
            final MMIODevice device, final RawMemory rawMemory) {

        // Get data from device attached to handler or from memory pool
        byte[] data = new byte[0];

        try {
            // Only IllegalArgumentException from the handler falls back to the memory pool. Any
            // other failure, including one from the pool, is logged and leaves both views empty.
            try {
                data = mmioHandler.getRawMemory(
                        rawMemory.getAddress(), rawMemory.getSize());
            } catch (IllegalArgumentException e) {
                // Cannot get data from handler, so get it from memory pool
                data = mmioManager.getMemoryPool().getData(
                        rawMemory.getAddress(), rawMemory.getSize());
            }
        } catch (Exception e) {
            LOGGER.error("Can't get register or block data"
                    + " from MMIO device.", e);
            hexViewPanel.clear();
            numberViewPanel.setText("");
            return;
        }

        // The hex view is cleared for every type, so a number card never hides stale block bytes.
        hexViewPanel.clear();
        CardLayout cl = (CardLayout) valuePanel.getLayout();
        switch (rawMemory.getType()) {

            case BYTE:
                // Byte.toString gives a signed decimal: a value of 255 shows as -1.
                // SHORT and INT are signed the same way.
                numberViewPanel.setText(Byte.valueOf(
                        mmioManager.bytesToByte(data, device)).toString());
                cl.show(valuePanel, NUMBER_VIEW);
                numberViewPanel.setEditable(false);
                break;
            case SHORT:
                numberViewPanel.setText(Short.valueOf(
                        mmioManager.bytesToShort(data, device)).toString());
                cl.show(valuePanel, NUMBER_VIEW);
                break;
            case INT:
                numberViewPanel.setText(Integer.valueOf(
                        mmioManager.bytesToInt(data, device)).toString());
                cl.show(valuePanel, NUMBER_VIEW);
                break;
            case BLOCK:
                hexViewPanel.update(data);
                cl.show(valuePanel, HEX_VIEW);
                break;
            // Other types leave the visible card and the number text unchanged.
            default:
                break;
        }
    }

    /**
     * Prepare table for usage.
     *
     * @param table Table which will be prepared
     */
    private void prepareTable(final JTable table) {
        table.setAutoCreateColumnsFromModel(true);
        // Single selection makes getSelectedRow() identify the one block shown in the value panel.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // setCellSelectionEnabled(true) turns on both row and column selection, so it must come
        // before setColumnSelectionAllowed(false). The result is row selection only.
        table.setCellSelectionEnabled(true);
        table.setColumnSelectionAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // setShowGrid(false) hides both line kinds, so vertical lines must be re-enabled after it.
        // Swapping the order leaves no lines.
        table.setShowGrid(false);
        // Rows are one pixel taller than the default height.
        table.setRowHeight(table.getRowHeight() + 1);
        table.setShowVerticalLines(true);
        // One pixel of horizontal spacing and no vertical spacing, which fits the vertical-only
        // grid lines.
        table.setIntercellSpacing(new Dimension(1, 0));
        table.getTableHeader().setReorderingAllowed(false);
        // The row sorter exists only after this call, so getRowSorter() below depends on it coming
        // first.
        table.setAutoCreateRowSorter(true);
        
        // With no devices the table keeps its default model with zero columns, and toggling column
        // 0 would fail.
        if (table.getModel().getColumnCount() > 0) {
            table.getRowSorter().toggleSortOrder(0);
        }

        // Tab and Shift+Tab move focus out of the table instead of moving between cells.
        table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                new HashSet<KeyStroke>(Arrays.asList(new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                        0)
                        })));
                        
        table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                new HashSet<KeyStroke>(Arrays.asList(new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                        KeyEvent.SHIFT_MASK)
                        })));
    }

    /**
     * Show if tab has any data.
     * @return true if tab has no data.
     */
    @Override
    public boolean isEmptyConfiguration() {
        MMIOConfigReader cfg = mmioManager.getConfigReader();
        // The tab counts as empty when there is no config reader or it reports zero devices.
        if (cfg != null && cfg.getDeviceCount() > 0) {
            return false;
        }

        return true;
    }

    /**
     * Class for 'MMIO devices' drop box.
     */
    private static class MMIODeviceItem {

        /**
         * Device table model.
         */
        private MMIODeviceTableModel deviceTableModel;

        /**
         * Name for item in drop-box.
         */
        private String name;

        /**
         * Constructor.
         * @param deviceTableModel MMIO device table model
         */
        public MMIODeviceItem(final MMIODeviceTableModel deviceTableModel) {
            this.deviceTableModel = deviceTableModel;
            String nameFormat = ToolkitResources.getString(
                    "IMP-NG.TAB_MMIO.DEVICES.FORMAT");
            // The display name is formatted once here, so later renames of the device are not
            // reflected in the drop-down.
            this.name = MessageFormat.format(nameFormat,
                    deviceTableModel.getDevice().getName());
        }

        /**
         * Get table model for MMIO device.
         * @return the deviceTableModel
         */
        public MMIODeviceTableModel getTableModel() {
            return deviceTableModel;
        }

        /**
         * Get string representation for drop-down box.
         */
        public String toString() {
            // The combo box renderer shows this string.
            return this.name;
        }
    }
}
