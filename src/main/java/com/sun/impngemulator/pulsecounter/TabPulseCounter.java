/*
 * Shows the configured pulse counters in a read-only Swing table and refreshes a row whenever that
 * counter's pin binding changes. start builds the table from the bridge's configuration and then
 * registers the tab as a binding listener, and stop unregisters it. The table model fixes the
 * mapping from counter handles to rows once, when it is constructed, but reads each cell's data
 * through the bridge on every request. Binding notifications go to the model, which repaints only
 * the affected row. setPulseCounterBridge has to be called before start or isEmptyConfiguration.
 */
package com.sun.impngemulator.pulsecounter;

import com.sun.impngemulator.ImpngTableCellRenderer;
import com.sun.impngemulator.Pin;
import com.sun.impngemulator.Utils;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TabPulseCounter extends JPanel implements ConfigDependentTab, 
    PulseCounterBindingListener
{
    /**
     * Supplies the counter configuration and the pin bindings; it stays null until
     * setPulseCounterBridge runs.
     */
    private PulseCounterBridge pulseCounterBridge;
    /**
     * Stays null until createUI runs, so bindingChanged depends on start having been called first.
     */
    private JTable countersTable;

    public TabPulseCounter() {
        super(new GridBagLayout());
    }

    public void setPulseCounterBridge(PulseCounterBridge pulseCounterBridge) {
        this.pulseCounterBridge = pulseCounterBridge;
    }

    public void setTitle(String key) {
        setName(ToolkitResources.getString(key));
    }

    public void start() {
        // The table is built before the listener is registered, so a binding callback cannot reach
        // a null countersTable.
        createUI();
        pulseCounterBridge.addPulseCounterBindingListener(this);
    }

    public void stop() {
        pulseCounterBridge.removePulseCounterBindingListener(this);
    }

    public boolean isEmptyConfiguration() {
        return pulseCounterBridge.getConfiguration().getCountersMap()
            .isEmpty();
    }

    private void createUI() {
        countersTable = new JTable(new PulseCountersTableModel()) {
            private ImpngTableCellRenderer cellRenderer =
                new ImpngTableCellRenderer();

            public TableCellRenderer getCellRenderer(int row, int column) {
                return cellRenderer;
            }

            // Gives the full text only for a truncated cell. The renderer's preferred width is
            // compared with the column width, so a 180-pixel name in a 120-pixel column gets a
            // tooltip and one that fits gets none.
            public String getToolTipText(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());

                // rowAtPoint and columnAtPoint return -1 when the pointer is not over a cell.
                if (row < 0 || column < 0) {
                    return null;
                }

                Object value = getValueAt(row, column);
                if (!(value instanceof String || value instanceof Integer)) {
                    return null;
                }

                TableCellRenderer renderer = getCellRenderer(row, column);
                Component comp = renderer.getTableCellRendererComponent(
                    this, value, false, false, row, column);

                TableColumn col = getColumnModel().getColumn(column);
                if (comp.getPreferredSize().getWidth() < col.getWidth()) {
                    return null;
                }

                return value.toString();
            }
        };

        countersTable.getAccessibleContext().setAccessibleName(
            ToolkitResources.getString("IMP-NG.TAB_PULSE_COUNTER.TABLE.A11Y_NAME"));

        Utils.prepareImpngTable(countersTable);

        // Each preferred width comes from a resource key that ends in the column index, for
        // example "...WIDTH.3" for column 3. A non-numeric value makes parseInt throw
        // NumberFormatException.
        TableColumnModel columnModel = countersTable.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); ++i) {
            columnModel.getColumn(i).setPreferredWidth(
                Integer.parseInt(ToolkitResources.getString(
                    "IMP-NG.TAB_PULSE_COUNTER.TABLE.COLUMN.WIDTH." + i)));
        }

        GridBagConstraints gbcTable = new GridBagConstraints(0, 0, 1, 1, 1.0,
            1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0);

        add(new JScrollPane(countersTable), gbcTable);
    }

    public void bindingChanged(int counterHandle) {
        ((PulseCountersTableModel)countersTable.getModel())
            .bindingChanged(counterHandle);
    }

    /**
     * Rows follow the iteration order of the counters map at construction time. Counters added to
     * or removed from the map later do not change the row count or the row order.
     */
    private class PulseCountersTableModel extends AbstractTableModel {
        /**
         * handleToRow and rowToHandle are kept as exact inverses of each other.
         */
        private Map<Integer, Integer> handleToRow =
            new HashMap<Integer, Integer>();

        private Map<Integer, Integer> rowToHandle =
            new HashMap<Integer, Integer>();

        public PulseCountersTableModel() {
            // Rows are numbered consecutively from zero, so counters with handles 7 and 12 become
            // rows 0 and 1.
            int i = 0;
            for (PulseCounter counter : pulseCounterBridge.getConfiguration()
                .getCountersMap().values())
            {
                handleToRow.put(counter.getHandle(), i);
                rowToHandle.put(i, counter.getHandle());
                ++i;
            }
        }

        public void bindingChanged(int counterHandle) {
            // Unboxing throws NullPointerException for a handle that was not in the configuration
            // when the model was built.
            int row = handleToRow.get(counterHandle);
            fireTableRowsUpdated(row, row);
        }

        public int getRowCount() {
            return handleToRow.size();
        }

        public int getColumnCount() {
            return 5;
        }

        public Object getValueAt(int row, int column) {
            Integer counterHandle = rowToHandle.get(row);

            // Any default value should match the column class
            Object defaultValue =
                getColumnClass(column) == Integer.class ? -1 : "";

            if (counterHandle == null) {
                return defaultValue;
            }

            // The counter is looked up again on every call, so a counter removed since
            // construction shows default values.
            PulseCounter counter = pulseCounterBridge.getConfiguration()
                .getCountersMap().get(counterHandle);

            if (counter == null) {
                return defaultValue;
            }

            switch (column) {
            case 0:
                return counter.getId();

            case 1:
                return counter.getName();

            case 2:
                return counter.getNumber();

            case 3:
                return getDisplayType(counter);

            case 4:
                // The binding is read at the moment the cell is drawn, so an unbound counter shows
                // an empty cell.
                Pin boundPin = pulseCounterBridge.getBoundPin(counter);
                return boundPin == null ? "" : boundPin.getName();

            default:
                return defaultValue;
            }
        }

        private String getDisplayType(PulseCounter counter) {
            switch (counter.getType()) {
            case PulseCounter.TYPE_FALLING_EDGE_ONLY:
                return ToolkitResources.getString(
                    "IMP-NG.TAB_PULSE_COUNTER.TYPE_FALLING_EDGE_ONLY");

            case PulseCounter.TYPE_NEGATIVE_PULSE:
                return ToolkitResources.getString(
                    "IMP-NG.TAB_PULSE_COUNTER.TYPE_NEGATIVE_PULSE");

            case PulseCounter.TYPE_POSITIVE_PULSE:
                return ToolkitResources.getString(
                    "IMP-NG.TAB_PULSE_COUNTER.TYPE_POSITIVE_PULSE");

            case PulseCounter.TYPE_RISING_EDGE_ONLY:
                return ToolkitResources.getString(
                    "IMP-NG.TAB_PULSE_COUNTER.TYPE_RISING_EDGE_ONLY");
            }

            // A type that matches none of the four constants is shown as an empty cell.
            return "";
        }

        public String getColumnName(int column) {
            return ToolkitResources.getString(
                "IMP-NG.TAB_PULSE_COUNTER.TABLE.COLUMN." + column);
        }

        /**
         * Has to agree with the defaults in getValueAt and with the integer ids and numbers
         * returned for columns 0 and 2.
         */
        public Class<?> getColumnClass(int column) {
            switch (column) {
            case 0:
            case 2:
                return Integer.class;

            case 1:
            case 3:
            case 4:
                return String.class;
            }

            return String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
