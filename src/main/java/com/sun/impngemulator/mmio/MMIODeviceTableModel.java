/*
 * Feeds a read-only Swing table with one row per raw memory block of a device: name, type, address
 * and size. Nothing is cached; every call reads device.getRawMemoryBlocks() again, so the counts
 * and cells follow the device's current list.
 */
package com.sun.impngemulator.mmio;

import com.sun.kvem.util.ToolkitResources;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of the memory blocks of one <code>MMIODevice</code>. Model row i is
 * <code>device.getRawMemoryBlocks().get(i)</code>.
 */
public class MMIODeviceTableModel extends AbstractTableModel {

    /**
     * Column indexes; they must match the order of HEADERS.
     */
    private static final int NAME_COLUMN = 0;
    private static final int TYPE_COLUMN = 1;
    private static final int ADDRESS_COLUMN = 2;
    private static final int SIZE_COLUMN = 3;

    private static final String[] HEADERS = {
        "IMP-NG.TAB_MMIO.MEMORY_BLOCKS.NAME",
        "IMP-NG.TAB_MMIO.MEMORY_BLOCKS.TYPE",
        "IMP-NG.TAB_MMIO.MEMORY_BLOCKS.ADDRESS",
        "IMP-NG.TAB_MMIO.MEMORY_BLOCKS.SIZE"
    };

    private final MMIODevice device;

    public MMIODeviceTableModel(MMIODevice device) {
        this.device = device;
    }

    public MMIODevice getDevice() {
        return device;
    }

    public int getRowCount() {
        return device.getRawMemoryBlocks().size();
    }

    public int getColumnCount() {
        return HEADERS.length;
    }

    @Override
    public String getColumnName(int column) {
        // The key is looked up on every call, and a column outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return ToolkitResources.getString(HEADERS[column]);
    }

    /**
     * The size column is Integer, so the row sorter orders it by number.
     */
    @Override
    public Class<?> getColumnClass(int column) {
        return column == SIZE_COLUMN ? Integer.class : String.class;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        RawMemory memory = device.getRawMemoryBlocks().get(rowIndex);
        switch (columnIndex) {
            case NAME_COLUMN:
                return memory.getName();
            case TYPE_COLUMN:
                return memory.getType().toString();
            case ADDRESS_COLUMN:
                // Eight digits, so sorting the text sorts by address.
                return String.format("0x%08X", memory.getAddress());
            case SIZE_COLUMN:
                return Integer.valueOf(memory.getSize());
            default:
                return null;
        }
    }
}
