/*
 * Paints every AMSTable cell with one of two shared labels: an empty one for null values and for
 * repeated entries in the first column, and a text label for everything else. Each call resets the
 * label's borders, colours and text before returning it, so a returned component is valid only
 * until the next call. Text colour comes from AMSTable.getMIDletStatus for the row, and the
 * table's last row gets a bottom line in the grid colour.
 */
package com.sun.impngemulator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This class is a cell renderer for the application table
 */
public class AMSTableCellRenderer implements TableCellRenderer {

    public static final int BORDER_THICKNESS = 1;
    /**
     * These labels are static, so all renderer instances share them and their current settings.
     */
    private static final JLabel emptyValueComponent = new JLabel();
    private static final JLabel cellValueComponent = new JLabel();

    static {
        emptyValueComponent.setOpaque(true);
        emptyValueComponent.setBackground(null);
        emptyValueComponent.setText("");

        cellValueComponent.setOpaque(true);
        cellValueComponent.setFont(cellValueComponent.getFont().deriveFont(Font.PLAIN));
        cellValueComponent.setBackground(null);
        cellValueComponent.setIcon(null);
        cellValueComponent.setVerticalAlignment(JLabel.TOP);
    }

    public AMSTableCellRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {

        Component cellValueRenderer = null;

        TableModel model = table.getModel();
        int modelColumn = table.convertColumnIndexToModel(column);
        Color cellBackground = table.getBackground();
        Color cellSelectionBackground = table.getSelectionBackground();
        Color cellForeground = table.getForeground();

        AMSTable myTable = (AMSTable) table;
        // The cast means this renderer works only inside an AMSTable. State 0 paints text red and
        // state 1 blue; any other value, including 2 for rows outside the list, keeps the table
        // foreground.
        int status = myTable.getMIDletStatus(row);
        switch (status) {
            case 0:
                cellForeground = Color.RED;
                break;
            case 1:
                cellForeground = Color.BLUE;
                break;
        }

        Border selectionBackgroundBorder;
        // Selected cells take the selection background and a bottom line in that colour. Only null
        // cells switch to the selection foreground, so a selected row keeps its state colour.
        if (isSelected) {
            selectionBackgroundBorder = BorderFactory.createMatteBorder(
                    0, 0, BORDER_THICKNESS, 0, cellSelectionBackground);
            cellBackground = cellSelectionBackground;
            if (value == null) {
                cellForeground = table.getSelectionForeground();
            }
        } else {
            selectionBackgroundBorder = BorderFactory.createMatteBorder(
                    0, 0, BORDER_THICKNESS, 0, cellBackground);
        }

        // Rows other than the last get a bottom line in their own background colour, so it does
        // not show; the last row gets a grid-coloured line.
        Border bottomLineBorder = row < table.getRowCount() - 1
                ? selectionBackgroundBorder
                : BorderFactory.createMatteBorder(
                0, 0, BORDER_THICKNESS, 0, table.getGridColor());

        Border emptyValueDefaultBorder =
                BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                BORDER_THICKNESS, BORDER_THICKNESS,
                0, BORDER_THICKNESS,
                cellBackground),
                bottomLineBorder);
        emptyValueComponent.setBorder(emptyValueDefaultBorder);

        // A grid-coloured top line, left and right edges in the cell background, then the bottom
        // line.
        Border nonEmptyValueDefaultBorder =
                BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                BORDER_THICKNESS, 0,
                0, 0,
                table.getGridColor()),
                BorderFactory.createMatteBorder(
                0, BORDER_THICKNESS,
                0, BORDER_THICKNESS,
                cellBackground)),
                bottomLineBorder);

        if (value == null) {
            cellValueRenderer = emptyValueComponent;
            ((JComponent) cellValueRenderer).setBorder(nonEmptyValueDefaultBorder);
        } else {
            Object upperCellValue = null;
            if (row > 0) {
                upperCellValue = model.getValueAt(row - 1, modelColumn);
            }
            // The values are compared by reference, not by equals, so a first-column cell is left
            // blank only when the row above returns the very same object. Example: consecutive
            // rows whose suite names share one String instance show the name once.
            boolean isSameAsUpperCell =
                    value == upperCellValue;
            boolean isFirstColumnCell =
                    column == 0;

            if (isSameAsUpperCell && isFirstColumnCell) {
                // The blank label keeps emptyValueDefaultBorder, set above, which has no
                // grid-coloured top line, so no line separates it from the cell above.
                cellValueRenderer = emptyValueComponent;
            }

            if (cellValueRenderer == null) {
                cellValueRenderer = getCellValueRenderer(value);
                ((JComponent) cellValueRenderer).setBorder(nonEmptyValueDefaultBorder);
            }
        }
        cellValueRenderer.setBackground(cellBackground);
        cellValueRenderer.setForeground(cellForeground);
        return cellValueRenderer;
    }

    private Component getCellValueRenderer(Object value) {
        int horizontalAlignment;
        // Integers are right-aligned and everything else left-aligned; the shared label keeps this
        // alignment until the next call sets it.
        if (value instanceof Integer) {
            horizontalAlignment = JLabel.RIGHT;
        } else {
            horizontalAlignment = JLabel.LEFT;
        }
        cellValueComponent.setHorizontalAlignment(horizontalAlignment);
        String text = getCellValueText(value);
        cellValueComponent.setText(text);
        return cellValueComponent;
    }

    /**
     * Uses String.valueOf, so a null would show as the text null; AMSTable's tooltip uses this
     * same text.
     */
    public String getCellValueText(Object value) {
        return String.valueOf(value);
    }
}
