package com.sun.impngemulator;

import com.sun.kvem.util.ToolkitResources;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class ImpngTableCellRenderer implements TableCellRenderer {
    
    private static final Color CELL_NORMAL_BACKGROUND = new Color(230, 230, 230);
    
    /**
     * These components are static, so every renderer instance shares them and each call
     * reconfigures them.
     */
    private static final JLabel cellValueComponent = new JLabel();
    
    private static final JCheckBox cellCheckValueComponent = new JCheckBox();
    
    /** Panel that embeds all panels for Boolean Icons showing */
    private static final JPanel booleanIconPanel = new JPanel(new CardLayout());
    
    static {
        cellValueComponent.setOpaque(true);
        cellValueComponent.setBackground(null);
        cellValueComponent.setIcon(null);
        cellValueComponent.setVerticalAlignment(SwingConstants.TOP);
        
        cellCheckValueComponent.setHorizontalAlignment(JCheckBox.CENTER);
        cellCheckValueComponent.setOpaque(false);
        /* disable buttons so user wouldn't be able to change its state */
        cellCheckValueComponent.setEnabled(false);
        
        booleanIconPanel.setOpaque(false);
        // The card names are "true" and "false", so Boolean.toString of a value selects its card.
        booleanIconPanel.add(new JLabel(
                                    ToolkitResources.getString("IMP-NG.TAB_GPIO.ON"), 
                                    new BooleanIcon(true).getIcon(), 
                                    JLabel.LEFT
                                ),
                                Boolean.TRUE.toString());
        booleanIconPanel.add(new JLabel(
                                    ToolkitResources.getString("IMP-NG.TAB_GPIO.OFF"),
                                    new BooleanIcon(false).getIcon(), 
                                    JLabel.LEFT
                                ),
                                Boolean.FALSE.toString());
        
    }
    
    /** 
     * Returns the component used to render a table cell. 
     * 
     * @param table the <code>JTable</code>
     * @param value the value of the cell to be rendered
     * @param isSelected true is cell is selected
     * @param hasFocus true if cell has focus
     * @param row the row of the cell to render
     * @param column the column of the cell to render
     * @return the component that renders the cell
     */
    public Component getTableCellRendererComponent(
                            JTable table, 
                            Object value,
                            boolean isSelected, 
                            boolean hasFocus, 
                            int row, int column) {
        
        // This desktop property is the Windows high-contrast flag. Where it is absent, it is null
        // and treated as off.
        Boolean isHCMode = 
                (Boolean)Toolkit.getDefaultToolkit()
                    .getDesktopProperty("win.highContrast.on");
        
        if(isHCMode == null) {
            isHCMode = false;
        }
        

        Color cellBackgroundColor = CELL_NORMAL_BACKGROUND;
        
        if(isHCMode) {
            // In high contrast, the table's own background replaces the fixed gray.
            cellBackgroundColor = table.getBackground();
        }
        
        if(isSelected) {
            // The selection color overrides both the normal and the high-contrast background.
            cellBackgroundColor = table.getSelectionBackground();
        }

        Border bottomLineBorder;

        // the last row gets a bottom border of the grid color
        if(row < table.getRowCount() - 1) {
            bottomLineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, cellBackgroundColor);
        } else {
            bottomLineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, table.getGridColor());
        }
        
        /* additional border line for each cell  */
        Border highlightBorderLine = BorderFactory.createCompoundBorder(
                                        /* top border - that kind of table header cell border */
                                        BorderFactory.createMatteBorder(1, 0, 0, 0, table.getGridColor()),

                                        /* side borders - adds border of cell background color to make a highlighted frame */
                                        BorderFactory.createMatteBorder(0, 1, 0, 1, cellBackgroundColor));

        /* create compound border for the cell  */
        Border cellBorder = BorderFactory.createCompoundBorder(highlightBorderLine, bottomLineBorder);
        
        JComponent cellValueComp;
               
        JLabel cellValueLabel = cellValueComponent;
        if(value instanceof Boolean) {
            cellCheckValueComponent.setSelected((Boolean)value);
            // A new wrapper panel is made on each call. Adding the shared checkbox removes it from
            // its previous parent.
            JPanel centralizePanel = new JPanel(new GridLayout(1, 1));
            centralizePanel.add(cellCheckValueComponent);
            cellValueComp = centralizePanel;
        } else if(value instanceof BooleanIcon) {
            CardLayout booleanIconPanelLayout = (CardLayout)booleanIconPanel.getLayout();
            booleanIconPanelLayout.show(booleanIconPanel, Boolean.toString(((BooleanIcon)value).getValue()));
            JPanel centralizePanel = new JPanel(new GridBagLayout());
            centralizePanel.add(booleanIconPanel, 
                    new GridBagConstraints(0, 
                            0, 
                            1, 
                            1, 
                            0, 
                            0, 
                            GridBagConstraints.CENTER, 
                            GridBagConstraints.NONE, 
                            new Insets(0, 0, 0, 0), 
                            0, 
                            0));
            cellValueComp = centralizePanel;
        } else {
        
            cellValueLabel.setHorizontalAlignment(
                    (value instanceof Integer) 
                        ? SwingConstants.RIGHT
                        : (value instanceof BooleanIcon) 
                            ? SwingConstants.CENTER 
                            : SwingConstants.LEFT);


            // The label is shared, so its icon and text are reset on every call.
            cellValueLabel.setIcon(null);
            // Null values and negative integers are shown as empty text.
            cellValueLabel.setText((value != null 
                        && !(value instanceof Integer && ((Integer)value).intValue() < 0)) 
                            ? value.toString() 
                            : "");
            
            cellValueComp = cellValueComponent;
            
        }
        
        cellValueComp.setBorder(cellBorder);
        cellValueComp.setBackground(cellBackgroundColor);
        cellValueComp.setForeground(table.getForeground());
        

        
        return cellValueComp;
    }
    
}
