package com.sun.impngemulator;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayOutputStream;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;

/** This is a panel class responsible for view of bytes in hex format */
public class HexViewPanel extends JPanel implements ComponentListener {

    /** Table that maps byte values to its hex representative */
    private static String[] hexChars = new String[256];
    /** Main panel for data displaying */
    private JTextArea hexArea;
    /** Panel that contains byte counter */
    private JTextArea countArea;
    /** Cached bytes */
    private ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
    /** Number of columns */
    private int cols;

    static {
        // Each entry is two uppercase hex digits, padded with a leading zero: 10 gives "0A" and
        // 255 gives "FF".
        for (int i = 0; i < hexChars.length; i++) {
            hexChars[i] = Integer.toHexString(i).toUpperCase();
            if (hexChars[i].length() == 1) {
                hexChars[i] = "0" + hexChars[i];
            }
        }
    }

    /**
     * Creates a new instance of HexViewPanel
     */
    public HexViewPanel() {
        super(new GridBagLayout());

        hexArea = new JTextArea();
        countArea = new JTextArea();

        hexArea.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.HEX_VIEW_PANEL.HEX_DATA_AREA_A11Y_NAME"));
        countArea.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.HEX_VIEW_PANEL.COUNT_AREA_A11Y_NAME"));

        // With NEVER_UPDATE the caret stays put when text is appended, so appending does not
        // scroll either area.
        disableCaretUpdates(hexArea, countArea);

        hexArea.setEditable(false);
        countArea.setEditable(false);

        // Both areas share one monospaced font, so the width of one character measured in calcView
        // holds for every glyph.
        this.setFixedFont(new Font("monospaced", Font.PLAIN, 12));

        // The counter column has no horizontal weight and only stretches vertically, so the hex
        // area takes all the spare width.
        add(countArea,
                new GridBagConstraints(0, 0, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));

        add(hexArea,
                new GridBagConstraints(1, 0, 1, 1, 2, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 20, 0, 0), 0, 0));

        addComponentListener(this);
        // The panel background matches the text areas, so the gap between them does not show.
        setBackground(hexArea.getBackground());
    }

    /**
     * This methods disables caret update policy
     * @param textComponents array of components to get policy disabled
     */
    private void disableCaretUpdates(JTextArea... textComponents) {
        if (textComponents == null) {
            return;
        }

        for (JTextArea area : textComponents) {
            Caret c = area.getCaret();
            if (c instanceof DefaultCaret) {
                ((DefaultCaret) c).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            }
        }
    }

    /**
     * Wrapper of calcView method.
     */
    synchronized private void recalculateView() {
        if (calcView()) {
            showBytes();
        }
    }

    /**
     * Sets fixed font
     * @param f new font
     */
    private void setFixedFont(Font f) {
        super.setFont(f);
        hexArea.setFont(f);
        countArea.setFont(f);

    }

    /**
     * This method always returns (0, 0). This is made to keep the panel
     * width independent from size of the content.
     * @return new value of minimum size
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    /**
     * Adds bytes to show
     * @param b array of bytes to add to the hex view
     * @param l length of array valuable part
     */
    public void update(byte[] b, int l) {
        update(b, 0, l);
    }

    /**
     * Adds bytes to show
     * @param b array of bytes to add to the hex view
     * @param off offset to start reading bytes from
     * @param l length
     */
    public synchronized void update(byte[] b, int off, int l) {

        // The bytes are copied on the caller's thread, so later changes to the caller's array do
        // not change what is shown. The append itself runs on the event dispatch thread.
        final byte[] bytesToAppend = new byte[l];
        System.arraycopy(b, off, bytesToAppend, 0, l);
        final int length = l;

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                bodyBytes.write(bytesToAppend, 0, length);
                // A change in column count forces a full redraw. Otherwise only the new bytes are
                // appended.
                if (calcView()) {//True only if number of columns is changed
                    showBytes();
                } else {
                    updateBytes(bytesToAppend, bodyBytes.size());
                }
            }
        });
    }

    /**
     * Adds bytes to show
     * @param b array of bytes to add to the hex view
     */
    public synchronized void update(byte[] b) {
        update(b, b.length);
    }

    /**
     * Update data and number panels with new byte values
     * This method is expected to be used if it is known that
     * current panel size provides enough space for all the data.
     * @param b byte to show
     * @param length total byte count
     */
    private void updateBytes(byte[] b, int length) {
        StringBuilder text = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Offsets count from the start of the whole stream. With 16 columns, 20 bytes in total
            // and 4 of them new, the first new byte sits at offset 16, so it starts a row and adds
            // the counter line "10:".
            if ((i + length - b.length) % cols == 0) {
                numbers.append(Integer.toHexString(length - b.length + i) + ":\n");
            } else {
                text.append(" ");
            }
            text.append(getHexValue(b[i]));
            if ((i + length - b.length + 1) % cols == 0 && (length - b.length) > 0) {
                text.append("\n");
            }
        }
        hexArea.append(text.toString());
        countArea.append(numbers.toString());
    }

    /**
     * This method should be used only in case of logical relationship between
     * cached bytes and current panel size is changed since the last cached
     * bytes shown.
     */
    private void showBytes() {
        // cols stays 0 until calcView has measured the first bytes. Returning here also keeps the
        // modulo below from dividing by zero.
        if (cols == 0) {
            return;
        }

        if (bodyBytes.size() == 0) {
            return;
        }

        StringBuilder text = new StringBuilder();
        StringBuilder numbers = new StringBuilder();

        byte[] b = bodyBytes.toByteArray();
        for (int i = 0; i < b.length; i++) {
            // With 16 columns the counter lines read "0:", "10:", "20:", which are hex offsets of
            // each row's first byte.
            if (i % cols == 0) {
                numbers.append(Integer.toHexString(i) + ":\n");
            }
            if (i % cols != 0) {
                text.append(" ");
            }
            text.append(getHexValue(b[i]));
            if ((i + 1) % cols == 0) {
                text.append("\n");
            }
        }
        hexArea.setText(text.toString());
        countArea.setText(numbers.toString());
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Copes with resizing of the panel
     * @param e event
     */
    public void componentResized(ComponentEvent e) {
        recalculateView();
    }

    public void componentShown(ComponentEvent e) {
        recalculateView();
    }

    /**
     * Returns two symbols hex represintative for given byte.
     * For example: "7F" for 0x7F byte value
     */
    private String getHexValue(byte b) {
        // Bytes are signed, so negative values are shifted into 0..255. For example, -1 maps to
        // index 255, which gives "FF".
        return hexChars[b < 0 ? b + 256 : b];
    }

    /**
     * This method determines how many columns of data appropriate in current view panel size
     * @return true if columns number is changed, false otherwise.
     */
    synchronized private boolean calcView() {
        if (bodyBytes.size() == 0) {
            return false;
        }
        int charWidth = getFontMetrics(getFont()).charWidth('m');
        // This is the characters that fit, minus the counter width (its hex digits plus 2) and 7
        // more, divided by 3 for "XX ". With 800 px, an 8 px character width and 300 bytes: 100 -
        // 5 - 7 = 88, and 88 / 3 = 29 columns.
        int newCols = (getWidth() / charWidth - (Integer.toHexString(bodyBytes.size()).length() + 2));
        newCols -= 7;
        newCols /= 3;
        // A narrow panel still gets one column (the scroll pane scrolls it), so cols is never 0
        // once there are bytes to show.
        newCols = Math.max(newCols, 1);
        if (this.cols == newCols) {
            return false;
        } else {
            this.cols = newCols;
            // Each byte takes three characters, so the preferred width of the hex area follows the
            // column count.
            hexArea.setColumns(cols * 3);

            return true;
        }
    }

    /**
     * Clears data in panel. This runs on the event dispatch thread after the appends already
     * queued there, so bytes given before the clear do not come back after it.
     */
    synchronized public void clear() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                hexArea.setText("");
                countArea.setText("");
                bodyBytes.reset();
                // Resetting cols makes the next calcView report a change, so the first new data
                // is laid out from scratch.
                cols = 0;
            }
        });
    }
}
