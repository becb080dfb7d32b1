/*
 * Shows the GPIO pins or ports of a PinsPortsHolder in a scrolled table. setPinsPortsHolder must
 * be called before start. start builds a GPIOTableModel over the handled items, uses one shared
 * renderer for every cell, and sets column widths from the Column descriptors.
 * isEmptyConfiguration lets the subclasses report whether there is anything to show.
 */
package com.sun.impngemulator;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public class TabGPIO extends JPanel {
    protected static final Logger LOGGER = Logger.getLogger(TabGPIO.class);
    
    protected PinsPortsHolder pinsPorts;
    private GPIOTableModel tableModel;

    /**
     * The tab name is looked up from the toolkit resources by key.
     */
    public void setTitle(String titleId) {
        setName(ToolkitResources.getString(titleId));
    }

    public void setPinsPortsHolder(PinsPortsHolder pinsPorts) {
        this.pinsPorts = pinsPorts;
    }

    /**
     * True when no holder is set or the selected pins or ports array is empty.
     */
    public boolean isEmptyConfiguration(boolean isPinsTab) {
        if (pinsPorts != null &&
                (isPinsTab ? pinsPorts.getPins() : pinsPorts.getPorts()).length > 0) {
            return false;
        }
        return true;
    }

    protected void start(final Column[] columns, Class<?> cls, Handled[] handled,
                         String axName, boolean isPinsTab) {
        setLayout(new GridBagLayout());

        tableModel = new GPIOTableModel(columns, handled, cls, isPinsTab);
        final ImpngTableCellRenderer tableCellRenderer = new ImpngTableCellRenderer();
        
        JTable table = new JTable(tableModel) {
            public TableCellRenderer getCellRenderer(int row, int column) {
                return tableCellRenderer;
            }

            // A tooltip appears only for String or Integer cells whose rendered preferred width
            // reaches the column width, which means the text may be clipped. Every other cell
            // gives null.
            public String getToolTipText(MouseEvent e) {
                int rowIndex = rowAtPoint(e.getPoint());
                int colIndex = columnAtPoint(e.getPoint());
                if (rowIndex < 0 || colIndex < 0) {
                    return null;
                }
                Object value = getValueAt(rowIndex, colIndex);
                String toolTipText = null;
                if (!(value instanceof String) && !(value instanceof Integer)) {
                    return null;
                }
                Component rendererComponent =
                        getCellRenderer(rowIndex, colIndex).
                        getTableCellRendererComponent(
                                this, value, false, false, rowIndex, colIndex);
                TableColumn tableColumn = getColumnModel().getColumn(colIndex);
                if (rendererComponent.getPreferredSize().getWidth() >= tableColumn.getWidth()) {
                    toolTipText = value.toString();
                }
                return toolTipText;
            }
        };
        Utils.prepareImpngTable(table);
        table.getAccessibleContext().setAccessibleName(ToolkitResources.getString(axName));
        
        Enumeration<TableColumn> columnEnumeration = table.getColumnModel().getColumns();
        int colIndex = 0;
        // Widths are read from columns in model order, so columns needs an entry for each table
        // column.
        while (columnEnumeration.hasMoreElements()) {
            TableColumn col = columnEnumeration.nextElement();
            col.setPreferredWidth(columns[colIndex++].getWidth());
        }


        JScrollPane scrollPane = new JScrollPane(table);
        // The scroll pane fills the whole panel in both directions.
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
}
