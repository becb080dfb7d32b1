/*
 * Builds the Swing tab through which a user drives emulated GPIO inputs: each input pin gets an
 * on/off toggle and a wave generator, and each input port gets a number spinner with a Set button.
 * setPinsPortsHolder and setParent must be called before start, because start registers this panel
 * as a pin and port listener and init asks the parent for a frame. User actions write values into
 * the pins and ports and notify the holder. Changes reported by the holder are pushed back onto
 * the controls on the Swing thread, through maps keyed by handle. An output-mode change on any pin
 * or port stops all generators and rebuilds the controls from the holder's current state.
 */
package com.sun.impngemulator;

import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as both the tab UI and the holder's pin and port listener, so controls and model values
 * stay in step in both directions.
 */
public class GpioEventGenPanel implements EventGenUI, PinChangeValueListener, PortChangeValueListener, ConfigDependentTab {

    /**
     * Supplies the frame handed to every WaveGenerator that init creates; it must be set before
     * start.
     */
    private ExternalEventManager parent;
    /**
     * Outer container returned by getGUI: the scroll pane sits in row 0 and the help button below
     * it; rebuild keeps the scroll pane and swaps only the help button.
     */
    private final JPanel gui = new JPanel();
    /**
     * Column count for pin and port cells; for example, 7 input cells fill rows of 3, 3 and 1.
     */
    private static final int ITEMS_PER_ROW = 3;
    private PinsPortsHolder pinsPorts;
    private Pin[] pins;
    /**
     * Lets pinValueChanged find a pin's button by its handle; recreated by each init, so handles
     * of pins now in output mode have no entry and their updates are dropped.
     */
    private HashMap<Integer, JToggleButton> pinButtons;
    /**
     * Lets portValueChanged find a port's spinner model by its handle; rebuilt by each init like
     * pinButtons.
     */
    private HashMap<Integer, SpinnerNumberModel> portSpinners;
    private JPanel mainPanel;
    private String[] apiName;
    private Action helpTopicsAction;
    /**
     * Generators of the current input pins in pin order; play all, stop all, the button-state
     * listener and rebuild all iterate this list.
     */
    private ArrayList<WaveGenerator> generators;
    private JButton helpButton;

    public void setPinsPortsHolder(PinsPortsHolder pinsPorts) {
        this.pinsPorts = pinsPorts;
    }

    /**
     * Adds listeners before building, so the holder can call back as soon as controls exist;
     * rebuild reruns only init, so these registrations are made once per start call.
     */
    public void start() {
        pinsPorts.addPinChangeListener(this);
        pinsPorts.addPortChangeListener(this);

        mainPanel = new MainPanel();
        JScrollPane scrollPane = new JScrollPane(mainPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        gui.setLayout(new GridBagLayout());
        gui.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        init();
    }

    /**
     * Builds every control from the holder's current pins and ports, starting with fresh maps and
     * a fresh generator list so a rebuild leaves no stale entries.
     */
    private void init() {
        pinButtons = new HashMap<Integer, JToggleButton>();
        portSpinners = new HashMap<Integer, SpinnerNumberModel>();
        generators = new ArrayList<WaveGenerator>();

        pins = pinsPorts.getPins();
        Port[] ports = pinsPorts.getPorts();

        // Returns early only when there are no pins and no ports at all; if every pin and port is
        // in output mode, the code still runs and adds just the glue and the help button.
        if (pins.length + ports.length == 0) {
            // nothing to do
            return;
        }

        // load icons
        final ImageIcon iconHigh = new ImageIcon(getClass().getResource("/icon-high.png"));
        final ImageIcon iconLow = new ImageIcon(getClass().getResource("/icon-low.png"));
        final ImageIcon iconPlayAll = new ImageIcon(getClass().getResource("/icon-playAll.png"));
        final ImageIcon iconPlayAllInactive = new ImageIcon(getClass().getResource("/icon-playAllInactive.png"));
        final ImageIcon iconStopAll = new ImageIcon(getClass().getResource("/icon-stopAll.png"));
        final ImageIcon iconStopAllInactive = new ImageIcon(getClass().getResource("/icon-stopAllInactive.png"));

        // Create GUI for Pins:
        int rows = pins.length / ITEMS_PER_ROW;
        if (pins.length % ITEMS_PER_ROW > 0) {
            rows++;
        }
        int col = 0;
        int row = 0;
        boolean lastRow = row == rows - 1;
        JPanel pinsPanel = new JPanel(new GridBagLayout());
        TitledBorder titledBorder = BorderFactory.createTitledBorder(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.PINS.TITLE"));
        EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 5);
        pinsPanel.setBorder(new CompoundBorder(titledBorder, emptyBorder));

        JToggleButton onbutton = new JToggleButton(ToolkitResources.getString("IMP-NG.TAB_GPIO.ON"), iconHigh);
        JToggleButton offbutton = new JToggleButton(ToolkitResources.getString("IMP-NG.TAB_GPIO.OFF"), iconLow);
        // Both labels are measured so that the button keeps one size when its text flips between
        // On and Off, and the grid does not shift.
        Dimension pinButtonSize = new Dimension(Math.max(onbutton.getPreferredSize().width, offbutton.getPreferredSize().width),
                Math.max(onbutton.getPreferredSize().height, offbutton.getPreferredSize().height));
        for (int k = 0; k < pins.length; k++) {
            final Pin pin = pins[k];
            // Only pins not in output mode get a cell, and col and row advance only for them, so
            // output pins leave no gaps in the grid.
            if (!pin.getIsOutputMode()) {
                JPanel panel = createTitlePanel(pin.getName());

                final JToggleButton pinButton = new JToggleButton();
                pinButton.setSelectedIcon(iconHigh);
                pinButton.setIcon(iconLow);
                pinButton.setSelected(pin.getValue());
                pinButton.setPreferredSize(pinButtonSize);
                setButtonText(pinButton, pin.getValue());

                // Swing fires this listener whenever the selection actually changes, including
                // from setSelected in pinValueChanged, so a value reported by the holder is also
                // written back to the pin and re-notified.
                pinButton.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        boolean value = pinButton.isSelected();
                        setButtonText(pinButton, value);
                        // The pin is written before the notifications, so the parent port's
                        // getValue on the next lines already contains the new pin bit.
                        pin.setBoolValueFromEmulator(value);
                        pinsPorts.notifyPinValueChanged(pin.getHandle(), value);
                        Port port = pin.getParentPort();
                        if (port != null) {
                            pinsPorts.notifyPortValueChanged(port.getHandle(), port.getValue());
                        }
                    }
                });
                pinButtons.put(pin.getHandle(), pinButton);
                panel.add(pinButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

                // Each input pin gets its own generator, placed in row 1 of the cell below the
                // toggle button.
                WaveGenerator gen = new WaveGenerator(pin, parent.getFrame(), pinsPorts);
                generators.add(gen);
                panel.add(gen, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

                // Runs here, before layout, so it compares against the panel's preferred width
                // rather than its shown width.
                setPanelTooltipIfNeeded(panel);

                pinsPanel.add(panel, new GridBagConstraints(col, row, 1, 1, 1.0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                col++;
                if (col == ITEMS_PER_ROW) {
                    col = 0;
                    row++;
                    lastRow = row == rows - 1;
                }
            }
        }

        // Both buttons start disabled and are first enabled by a generator's state listener.
        final JPanel start_stop_panel = new JPanel(new GridBagLayout());
        final JButton playAll = new JButton(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.RUN_ALL_BUTTON.TITLE"), iconPlayAll);
        Insets iconMargins = playAll.getMargin();
        iconMargins.left = 5;
        playAll.setMargin(iconMargins);
        playAll.setDisabledIcon(iconPlayAllInactive);
        playAll.setEnabled(false);
        // Play all goes in grid column 1 and stop all in column 0, so stop shows to the left of
        // play.
        start_stop_panel.add(playAll, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        final JButton stopAll = new JButton(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.STOP_ALL_BUTTON.TITLE"), iconStopAll);
        iconMargins = stopAll.getMargin();
        iconMargins.left = 5;
        stopAll.setMargin(iconMargins);
        stopAll.setDisabledIcon(iconStopAllInactive);
        stopAll.setEnabled(false);
        start_stop_panel.add(stopAll, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // RELATIVE puts this row below the last pin row, and REMAINDER spans all columns so the
        // pair can anchor to the east edge.
        pinsPanel.add(start_stop_panel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        adjustButtonsWidths(playAll, stopAll);

        // Add change listeners:
        for (final WaveGenerator gen : generators) {
            // Recomputes both buttons from every generator on each state change; for example, one
            // started generator enables stop and disables play, but if fewer than two generators
            // report valid input, both end up disabled.
            gen.addStateListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (isAnyGeneratorStarted()) {
                        stopAll.setEnabled(true);
                        playAll.setEnabled(false);
                    } else {
                        stopAll.setEnabled(false);
                        playAll.setEnabled(true);
                    }

                    int validInputCount = 0;
                    for (Iterator it = generators.iterator(); it.hasNext();) {
                        WaveGenerator gen = (WaveGenerator) it.next();
                        if (gen.isInputValid() == true) {
                            validInputCount++;

                        }
                    }
                    if (validInputCount < 2) {
                        playAll.setEnabled(false);
                        stopAll.setEnabled(false);
                    }
                }
            });
        }

        // Calls generateWaves on every generator in the list; stop all below calls stopGenerate on
        // each in the same way.
        playAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                for (Iterator it = generators.iterator(); it.hasNext();) {
                    WaveGenerator gen = (WaveGenerator) it.next();

                    gen.generateWaves();
                }
            }
        });

        stopAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                for (Iterator it = generators.iterator(); it.hasNext();) {
                    WaveGenerator gen = (WaveGenerator) it.next();

                    gen.stopGenerate();
                }
            }
        });

        // Create GUI for Ports:
        rows = ports.length / ITEMS_PER_ROW;
        if (ports.length % ITEMS_PER_ROW > 0) {
            rows++;
        }
        col = 0;
        row = 0;
        lastRow = row == rows - 1;
        JPanel portsPanel = new JPanel(new GridBagLayout());
        TitledBorder portsTitledBorder = BorderFactory.createTitledBorder(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.PORTS.TITLE"));

        portsPanel.setBorder(portsTitledBorder);
        for (int k = 0; k < ports.length; k++) {
            final Port port = ports[k];
            if (!port.getIsOutputMode()) {
                JPanel pPanel = createTitlePanel(port.getName());
                
                // Range is 0 to the port's maximum with step 1, starting at the current value;
                // spinner edits alone do not touch the port.
                final SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel(port.getValue(), 0, port.getMaxValue(), 1);
                portSpinners.put(port.getHandle(), spinnerNumberModel);

                final JSpinner spinner = new JSpinner(spinnerNumberModel);
                pPanel.add(spinner, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

                JButton setButton = new JButton(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PORT.SET_BUTTON.TITLE"));
                setButton.setPreferredSize(new Dimension(setButton.getPreferredSize().width, spinner.getPreferredSize().height));
                // Only Set writes the spinner value to the port, and the notification reports
                // port.getValue() read back after the write.
                setButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        final int value = spinnerNumberModel.getNumber().intValue();
                        port.setIntValueFromEmulator(value);
                        pinsPorts.notifyPortValueChanged(port.getHandle(), port.getValue());

                    }
                });
                pPanel.add(setButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

                setPanelTooltipIfNeeded(pPanel);

                // Adds a bottom gap only on the last row and a right gap only in the last column;
                // with 4 ports, ports 0 to 2 get no bottom gap and port 3, on row 1, gets 5.
                portsPanel.add(pPanel, new GridBagConstraints(col, row, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, lastRow ? 5 : 0, col == ITEMS_PER_ROW - 1 ? 5 : 0), 0, 0));

                col++;
                if (col == ITEMS_PER_ROW) {
                    col = 0;
                    row++;
                    lastRow = row == rows - 1;
                }

            }
        }

        // add to main panel
        if (hasInputPins()) {
            mainPanel.add(pinsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (hasInputPorts()) {
            mainPanel.add(portsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        // Glue with weighty 1.0 takes the spare height, so the groups stay at the top of the
        // scroll view.
        mainPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        // A new help button is made on every init; rebuild removes the previous one first so only
        // one is shown.
        helpButton = new JButton();
        ToolkitResources.setLocalizedText(helpButton, ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.HELP_BUTTON.TITLE"));
        helpButton.addActionListener(helpTopicsAction);

        // Placed in the next free row of gui, under the scroll pane, anchored to the bottom-right.
        gui.add(helpButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 0, 0, GridBagConstraints.LAST_LINE_END, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // Needed because a rebuild adds components to a panel that may already be on screen.
        gui.validate();
        gui.repaint();
    }

    /**
     * Makes a titled cell whose tooltip is computed on each hover: it returns the title only when
     * the panel width, minus the border insets and twice the difference between TitledBorder's
     * text inset and text spacing, is narrower than the title rendered in the border's font. Those
     * protected TitledBorder values are read in the anonymous subclass's initializer and passed
     * out through AtomicInteger and array holders, since inner classes can capture only final
     * locals.
     */
    private JPanel createTitlePanel(final String title) {
        final AtomicInteger textInsetH = new AtomicInteger(0);
        final AtomicInteger textSpacing = new AtomicInteger(0);
        final Font[] borderFont = new Font[]{null};
        final JPanel panel = new JPanel(new GridBagLayout()) {
            public String getToolTipText() {
                int width = getSize().width;
                Insets borderInsets = getBorder().getBorderInsets(this);
                int titleWidth = width - (borderInsets.left + borderInsets.right + 2 * (textInsetH.get() - textSpacing.get()));
                JLabel label = new JLabel(title);
                label.setFont(borderFont[0]);
                return (titleWidth < label.getPreferredSize().width) ? title : null;
            }
        };
        panel.setBorder(new TitledBorder(title) {
            {
                textInsetH.set(TEXT_INSET_H);
                textSpacing.set(TEXT_SPACING);
                borderFont[0] = getFont(panel);
            }
        });
        // Registration makes Swing consult the overridden getToolTipText even though no tooltip
        // text was set.
        ToolTipManager.sharedInstance().registerComponent(panel);
        return panel;
    }

    /**
     * Sets the title as tooltip when the panel's preferred width minus the left and right border
     * insets is narrower than the title's label width; borders that are not TitledBorder are
     * ignored.
     */
    private void setPanelTooltipIfNeeded(final JPanel panel) {
        Border border = panel.getBorder();
        if (border instanceof TitledBorder) {
            TitledBorder tb = (TitledBorder) border;
            int width = panel.getPreferredSize().width;
            Insets borderInsets = tb.getBorderInsets(panel);
            int titleWidth = width - (borderInsets.left + borderInsets.right);
            if (titleWidth < new JLabel(tb.getTitle()).getPreferredSize().width) {
                panel.setToolTipText(tb.getTitle());
            }
        }
    }

    /**
     * Gives all buttons the largest preferred width, keeping each one's height; for example,
     * widths 80 and 95 both become 95, and the minimum size is set too so GridBagLayout does not
     * shrink them.
     */
    private void adjustButtonsWidths(final JButton... buttons) {

        int maxWidth = -1;
        for (JButton btn : buttons) {
            maxWidth = Math.max(maxWidth, btn.getPreferredSize().width);
        }
        for (JButton btn : buttons) {
            btn.setPreferredSize(new java.awt.Dimension(maxWidth, btn.getPreferredSize().height));
            btn.setMinimumSize(btn.getPreferredSize());
        }
    }

    private void setButtonText(JToggleButton tb, boolean selected) {
        if (selected) {
            tb.setText(ToolkitResources.getString("IMP-NG.TAB_GPIO.ON"));
        } else {
            tb.setText(ToolkitResources.getString("IMP-NG.TAB_GPIO.OFF"));
        }
    }

    /**
     * May be called off the Swing thread, so the update is deferred; handles without a button
     * (output pins, or before init) are ignored.
     */
    public void pinValueChanged(final int handle, final boolean value) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JToggleButton b = pinButtons.get(handle);
                if (b != null) {
                    b.setSelected(value);
                    setButtonText(b, value);
                }
            }
        });
    }

    /**
     * Only the spinner display changes here; the port itself is written only when Set is clicked.
     */
    public void portValueChanged(final int handle, final int value) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SpinnerNumberModel s = portSpinners.get(handle);
                if (s != null) {
                    s.setValue(value);
                }
            }
        });
    }

    private boolean isAnyGeneratorStarted() {
        for (WaveGenerator gen : generators) {
            if (gen.isStarted()) {
                return true;
            }
        }
        return false;
    }

    public JPanel getGUI() {
        return gui;
    }

    /**
     * Supplies no event data for any channel.
     */
    public String getEventData(String channelName) {
        return null;
    }

    public String getTitle() {
        return ToolkitResources.getString("IMP-NG.TAB_GPIO.TITLE");
    }

    /**
     * Splits the list string with StringUtils.parseList and keeps the parts as an array for
     * getAPIName.
     */
    public void setAPIName(String apiName) {
        List<String> l = StringUtils.parseList(apiName);
        this.apiName = l.toArray(new String[l.size()]);
    }

    public String[] getAPIName() {
        return this.apiName;
    }

    public void setHelpTopicsAction(Action helpTopicsAction) {
        this.helpTopicsAction = helpTopicsAction;
    }

    public Action getHelpTopicsAction() {
        return this.helpTopicsAction;
    }

    public void setParent(ExternalEventManager parent) {
        this.parent = parent;
    }

    /**
     * Registers this panel with the manager; this is separate from setParent, which only stores
     * the manager that supplies the frame.
     */
    public void setExternalEventManager(ExternalEventManager eem) {
        eem.register(this);
    }

    /**
     * True when no pin and no port is in input mode, which includes having none at all.
     */
    public boolean isEmptyConfiguration() {
        return !hasInputPins() && !hasInputPorts();
    }

    /**
     * Reads the holder's pins fresh instead of the pins field, so it also works before init has
     * run.
     */
    private boolean hasInputPins() {
        Pin[] pins = pinsPorts.getPins();
        for (Pin pin : pins) {
            if (!pin.getIsOutputMode()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasInputPorts() {
        Port[] ports = pinsPorts.getPorts();
        for (Port port : ports) {
            if (!port.getIsOutputMode()) {
                return true;
            }
        }
        return false;
    }

    public void pinTriggerChanged(int pinHandle, int newTriggerMode) {
        // nothing to do
    }

    /**
     * A direction change adds or removes no controls, so nothing is rebuilt.
     */
    public void pinDirectionChanged(int pinHandle, int newDirectionMode) {
        // nothing to do
    }

    /**
     * Output mode decides whether a pin has controls, so the whole tab is rebuilt.
     */
    public void pinOutputModeChanged(int pinHandle, boolean newOutputMode) {
        // need to re-create gui 
        rebuild();
    }

    public void portDirectionChanged(int portHandle, int newDirectionMode) {
        // nothing to do
    }

    public void portOutputModeChanged(int portHandle, boolean newOutputMode) {
        // need to re-create gui 
        rebuild();

    }

    /**
     * Stops the running wave generators, whose controls go, and removes the help button that
     * init adds again.
     */
    private void rebuild() {
        for (WaveGenerator gen : generators) {
            gen.stopGenerate();
        }
        // Clears the pin and port groups and the glue; the scroll pane in gui stays, so init can
        // refill mainPanel in place.
        mainPanel.removeAll();
        gui.remove(helpButton);
        init();
    }

    /**
     * Scroll view with a 400-pixel preferred viewport height; it scrolls by a line or a character
     * width, pages by the preferred viewport size, and stretches to the viewport width only when
     * the viewport is wider than its preferred width.
     */
    private static class MainPanel extends JPanel implements Scrollable {

        public MainPanel() {
            super(new GridBagLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(getPreferredSize().width, 400);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
            // One unit is the width of 'm' horizontally or one line height vertically, in the
            // panel's font.
            FontMetrics fm = getFontMetrics(getFont());
            if (orientation == SwingConstants.HORIZONTAL) {
                return fm.charWidth('m');
            }
            return fm.getHeight();
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
            // Uses the preferred viewport size rather than the visible rectangle, so a vertical
            // page is 400 pixels whatever the viewport height.
            Dimension d = getPreferredScrollableViewportSize();

            if (orientation == SwingConstants.HORIZONTAL) {
                return d.width;
            }
            return d.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Walks up the ancestors to find the viewport; a 600-pixel viewport and a 500-pixel
            // preferred width gives true and the panel stretches, while a 400-pixel viewport gives
            // false and a horizontal scroll bar.
            Container p = getParent();
            while (p != null) {
                if (p instanceof JViewport) {
                    return p.getWidth() > getPreferredSize().width;
                }
                p = p.getParent();
            }
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The height is never stretched to fit, so a taller panel scrolls vertically.
            return false;
        }
    }
}
