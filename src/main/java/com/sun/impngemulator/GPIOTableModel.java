/*
 * Adapts an array of handled GPIO objects to a table whose columns are described by Column
 * entries. Each cell is read by calling the column's named public no-argument method on the row's
 * object through reflection. The model registers with GpioBridge's shared pin and port registry as
 * either a pin listener or a port listener. Each change callback maps the event's handle to a row
 * through the handle index and repaints just that row.
 */
package com.sun.impngemulator;

import com.sun.kvem.util.ToolkitResources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/** Table model for GPIO dialog. */
class GPIOTableModel extends AbstractTableModel implements
        PinChangeValueListener, PortChangeValueListener {

    private Class<?> objectClass;
    private Column[] columns;
    private Handled[] gpioObjects;
    /**
     * Maps each object's handle to its array index; if two objects share a handle, the later index
     * wins.
     */
    private HashMap<Integer, Integer> handles;

    GPIOTableModel(Column[] columns, Handled[] gpioObjects, Class<?> objectClass,
            boolean pins) {
        super();
        handles = new HashMap<Integer, Integer>();
        this.objectClass = objectClass;
        this.columns = columns;
        this.gpioObjects = gpioObjects;
        for (int i = 0; i < gpioObjects.length; i++) {
            handles.put(Integer.valueOf(gpioObjects[i].getHandle()), i);
        }
        // The pins flag decides which single kind of change notification this model registers for.
        if (pins) {
            GpioBridge.INSTANCE.getPinsPorts().addPinChangeListener(this);
        } else {
            GpioBridge.INSTANCE.getPinsPorts().addPortChangeListener(this);
        }
    }

    public int getRowCount() {
        return gpioObjects.length;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Column col = columns[columnIndex];
        Method  method;
        try {
            // The method is looked up by name on every cell read. getMethod finds only public
            // methods, including inherited ones, and a missing method yields a null cell.
            method = objectClass.getMethod(col.getMethodName());
        } catch (NoSuchMethodException e) {
            return null;
        }

        if (method == null) {
            return null;
        }

        Object value = null;
        try {
            // Access and invocation failures are swallowed, and the cell stays null.
            value = method.invoke(gpioObjects[rowIndex]);
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return value;
    }

    public String getColumnName(int column) {
        return ToolkitResources.getString(columns[column].getHeader());
    }

    public void portValueChanged(int port, int state) {
        refreshTableRow(port);
    }

    public void pinValueChanged(int pin, boolean state) {
        refreshTableRow(pin);
    }

    public void pinTriggerChanged(int pin, int trigger) {
        refreshTableRow(pin);
    }

    public void pinDirectionChanged(int pin, int direction) {
        refreshTableRow(pin);
    }
    
    public void portDirectionChanged(int port, int direction) {
        refreshTableRow(port);
    }

    public void portOutputModeChanged(int port, boolean outputMode) {
        refreshTableRow(port);
    }

    public void pinOutputModeChanged(int pin, boolean outputMode) {
        refreshTableRow(pin);
    }
    
    /**
     * Events for handles that are not in this table are ignored.
     */
    private void refreshTableRow(int handle) {
        if (handles.containsKey(handle)) {
            int row = handles.get(handle);
            fireTableRowsUpdated(row, row);
        }
    }

}
