/*
 * A Swing panel that drives a square wave on a single pin. The user enters a frequency in hertz
 * and a duration in milliseconds into two self-validating fields. Every edit recolours the field
 * and re-evaluates the Start button, which is enabled only while both values parse and lie within
 * their bounds. generateWaves derives a half-period, disables the inputs, and runs a Swing Timer
 * that flips the pin on each tick. Each flip is reported to the PinsPortsHolder for the pin and
 * its parent port, while the progress bar counts ticks until stopGenerate restores the controls.
 * State listeners receive a ChangeEvent on start, on stop, and whenever the Start button is
 * re-evaluated.
 */
package com.sun.impngemulator;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Generator of Square Wave
 */
class WaveGenerator extends JPanel {

    // Constants with mininal, maximal frequency and duration
    private static final double FREQ_MIN = 0.00167d; // 1/600 Hz
    /**
     * The upper bound fixes the shortest period: 10 Hz gives (1/10)*1000 = 100 ms, so the timer
     * delay is never below 50 ms.
     */
    private static final double FREQ_MAX = 10d;
    private static final long DUR_MIN = 5;           // 5ms
    /**
     * The largest duration at the fastest rate gives 3600000 / 50 = 72000 ticks, which fits easily
     * in the int used for maxValue.
     */
    private static final long DUR_MAX = 3600000;     // 1 hour
    // parent pin of this generator
    private Pin pin;
    private JFrame parent;
    private ImageIcon startIcon;
    private ImageIcon stopIcon;
    private ImageIcon inactiveStartIcon;
    private ImageIcon inactiveStopIcon;
    private JButton startButton;
    private JButton stopButton;
    private AutoCheckTextField freqField;
    private AutoCheckTextField durationField;
    private JProgressBar progressBar;
    /**
     * Counts timer ticks in the current run. It is reset by generateWaves, drives the progress
     * bar, and ends the run at maxValue.
     */
    private int counter;
    /**
     * Starts true, so isStarted() reports false until the first run begins.
     */
    private boolean stopGenerate = true;
    /**
     * A new Timer is created on each start. It stays null until the first run, which stopGenerate
     * checks for.
     */
    private javax.swing.Timer timer;
    private PinsPortsHolder pinsPorts;
    private ArrayList<ChangeListener> stateListeners = new ArrayList<ChangeListener>();

    // Constructor with pin, parent frame and pins/ports holder
    WaveGenerator(Pin pin, JFrame parent, PinsPortsHolder pinsPorts) {
        this.pin = pin;
        this.parent = parent;
        this.pinsPorts = pinsPorts;
        startIcon = new ImageIcon(getClass().getResource("/icon-play.png"));
        inactiveStartIcon = new ImageIcon(getClass().getResource("/icon-playInactive.png"));
        stopIcon = new ImageIcon(getClass().getResource("/icon-stop.png"));
        inactiveStopIcon = new ImageIcon(getClass().getResource("/icon-stopInactive.png"));
        // The input fields and buttons must exist before any document event calls
        // updateStartButton.
        initComponents();
    }

    // Create graphical panel and buttons
    private void initComponents() {
        //panel border
        setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.TITLE")));
        // GridBagLayout is used for this panel
        setLayout(new GridBagLayout());

        // Enter desired parameters (frequency and duration)
        JLabel labelFreq = new JLabel(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.FREQ"));
        labelFreq.setToolTipText(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.FREQ_TIP"));
        add(labelFreq, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        freqField = new AutoCheckTextField();
        freqField.setMinValue(FREQ_MIN);
        freqField.setMaxValue(FREQ_MAX);
        freqField.setToolTipText(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.PARAMS.FREQ.WRONG_VALUE"));
        freqField.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.FREQ"));
        add(freqField, new GridBagConstraints(1, 0, 4, 1, 1d, 0d, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        JLabel labelDuration = new JLabel(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.DURATION"));
        labelDuration.setToolTipText(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.DURATION_TIP"));
        add(labelDuration, new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        durationField = new AutoCheckTextField();
        durationField.setMinValue(DUR_MIN);
        durationField.setMaxValue(DUR_MAX);
        // With the long flag set, the duration field's document filter rejects any text that is
        // not a whole number, such as "1.5".
        durationField.setLongValue(true);
        durationField.setToolTipText(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.PARAMS.DURATION.WRONG_VALUE"));
        durationField.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.DURATION"));
        add(durationField, new GridBagConstraints(1, 1, 4, 1, 1d, 0d, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        // set up a panel for buttons and progress bar
        JPanel panel = new JPanel();
        progressBar = new JProgressBar();
        panel.setLayout(new GridBagLayout());
        startButton = new JButton(startIcon);
        startButton.setDisabledIcon(inactiveStartIcon);
        // Start stays disabled until document events on valid input enable it through
        // updateStartButton, because empty fields do not pass isInputValid.
        startButton.setEnabled(false);
        startButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                generateWaves();
            }
        });
        // Negative margins trim the button's padding so it hugs its icon.
        startButton.setMargin(new Insets(-2, -2, -2, -2));
        // add progress bar and buttons
        add(progressBar, new GridBagConstraints(0, 2, 5, 1, 1d, 0d, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        // Stop sits in column 0 with weightx 1.0 and anchor EAST, so it is pushed right, directly
        // next to Start in column 1.
        panel.add(startButton, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        panel.add(new JLabel(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.RUN_BUTTON.TITLE")),
                new GridBagConstraints(1, 1, 1, 1, 0d, 0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        stopButton = new JButton(stopIcon);
        stopButton.setDisabledIcon(inactiveStopIcon);
        stopButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                stopGenerate();
            }
        });
        stopButton.setEnabled(false);
        stopButton.setMargin(new Insets(-2, -2, -2, -2));
        panel.add(stopButton, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(new JLabel(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.GPIO.PIN.WAVE_GENERATOR.STOP_BUTTON.TITLE")),
                new GridBagConstraints(0, 1, 1, 1, 1d, 0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        add(panel, new GridBagConstraints(0, 3, 5, 1, 1d, 0d, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Set input parameters of generator and run
     */
    public void generateWaves() {
        // check of entered parameters, frequency and duration
        if (isInputValid()) {
            String freqValue = freqField.getText();
            String durationValue = durationField.getText();
            // Conversion of string into double and long
            final double freq;
            final long duration;
            // The text has already passed isInputValid, so these parses are not expected to fail.
            // If one did, the method returns before any control is changed.
            try {
                freq = Double.parseDouble(freqValue);
                duration = Long.parseLong(durationValue);
            } catch (NumberFormatException nfe) {
                return;
            }
            // Frequency is inverted to get the period.

            final long period = (long) ((1 / freq) * 1000); // Duration of one period (in ms)
            // Clears progress from any earlier run before the new maximum is set.
            progressBar.setMaximum(0);
            progressBar.setValue(0);
            progressBar.repaint();
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            freqField.setEnabled(false);
            durationField.setEnabled(false);
            // If period is longer than duration, we generate just one value
            final boolean isPeriodLongerThanDuration = duration < period;
            final int maxValue;
            final long calculatedPeriod;
            if (isPeriodLongerThanDuration) {
                // When the duration is shorter than one period, a fixed 1000 ms period (a 500 ms
                // tick) is used instead. The timer then runs for about the duration but flips the
                // pin only once. For example, 0.5 Hz for 1200 ms gives a period of 2000 ms, so
                // maxValue = 1200/500 = 2: tick 1 flips the pin and tick 2 stops the run.
                calculatedPeriod = 1000;
            } else {
                calculatedPeriod = period;
            }
            // maxValue is the number of half-period ticks, with integer division truncating. For
            // example, 2 Hz for 3000 ms gives a period of 500 ms, so maxValue = 3000/250 = 12
            // flips, or six full cycles. The divisor is never zero, because a valid frequency
            // makes the period at least 100 ms.
            maxValue = (int) (duration / (calculatedPeriod / 2));
            counter = 0;
            // The flag is set before notifying, so listeners that call isStarted() already see the
            // run as active.
            stopGenerate = false;
            notifyListeners();

            final int halfPeriod = (int) (calculatedPeriod / 2);
            progressBar.setMaximum(maxValue);
            // The Swing Timer fires on the event dispatch thread, so the pin, listeners, and
            // progress bar are touched from that thread.
            ActionListener timerListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    counter++;
                    // If period is longer than duration generate only one value
                    if (!isPeriodLongerThanDuration || counter == 1) {
                        // Each tick flips the pin, so every high and low lasts half a period.
                        boolean newValue = !pin.getValue();
                        // The pin is set from the emulator side first, then the holder is notified
                        // with the same value that was just written.
                        pin.setBoolValueFromEmulator(newValue);
                        pinsPorts.notifyPinValueChanged(pin.getHandle(), newValue);
                        // A pin change also changes its parent port's value, so the port is
                        // re-reported too. Pins with no parent port skip this.
                        final Port parentPort = pin.getParentPort();
                        if (parentPort != null) {
                            pinsPorts.notifyPortValueChanged(parentPort.getHandle(), parentPort.getValue());
                        }
                    }
                    progressBar.setValue(counter);
                    // With a maxValue of 0, as when a 100 ms duration uses the 500 ms tick, the
                    // first tick still flips the pin and then stops the run.
                    if (counter >= maxValue) {
                        stopGenerate();
                    }
                }
            };
            timer = new Timer(halfPeriod, timerListener);
            // A zero initial delay makes the first flip happen immediately. Later flips follow
            // every halfPeriod milliseconds.
            timer.setInitialDelay(0);
            timer.start();
        }
    }

    /**
     * @return true if generator generates
     */
    public boolean isStarted() {
        return !stopGenerate;
    }

    /**
     * Stops Generator
     */
    public void stopGenerate() {
        // updateStartButton re-enables Start only if the fields are still valid, and it notifies
        // listeners at once. When stopping a run, that first notification still sees isStarted()
        // as true, and only the final notification below reports the stop.
        updateStartButton();
        stopButton.setEnabled(false);
        freqField.setEnabled(true);
        durationField.setEnabled(true);
        progressBar.setValue(0);
        // stopGenerate is public and may run before any start, when no timer exists yet.
        if (timer != null) {
            timer.stop();
        }
        stopGenerate = true;
        notifyListeners();
    }

    /**
     * @return true if entered parameters are valid
     */
    public boolean isInputValid() {
        // Both fields must parse and lie within their own inclusive bounds.
        return freqField.isInputValid() && durationField.isInputValid();
    }

    /**
     * Adds a listener of generate state. A start/stop event is fired to listeners.
     * @param listener state changed listener to be added
     */
    public void addStateListener(ChangeListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Removes a listener of generate state.
     * @param listener state changed listener to be removed
     */
    public void removeStateListener(final ChangeListener listener) {
        stateListeners.remove(listener);
    }

    private void notifyListeners() {
        for (ChangeListener listener : stateListeners) {
            // A fresh ChangeEvent whose source is this generator is created for each listener.
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Activate or inactivate Start button depending on correct/incorrect of entered data
     */
    public void updateStartButton() {
        // Listeners are notified in both branches, so every edit to either field fires a state
        // change.
        if (isInputValid()) {
            startButton.setEnabled(true);
            notifyListeners();
        } else {
            startButton.setEnabled(false);
            notifyListeners();
        }
    }

    // Inner class - textfield with automatic validation of input value
    class AutoCheckTextField extends JTextField implements DocumentListener {

        /**
         * minValue and maxValue are inclusive bounds checked by isInputValid. They are held as
         * double even for the long-valued duration field.
         */
        private double minValue;  // minimal value
        private double maxValue;  // maximal value
        private boolean isLongValue = false; // flag for Long values
        /**
         * Holds the most recent popup so mouseExited can hide it.
         */
        private Popup toolTipPopup;  // Helper variable for display of tooltip
        private JToolTip toolTip = new JToolTip();  // Tooltip for textfield

        public AutoCheckTextField() {
            // Each document change recolours this field and re-evaluates the Start button through
            // the three update methods.
            getDocument().addDocumentListener(this);
            addMouseListener(new MouseAdapter() {

                public void mouseEntered(MouseEvent e) {
                    // The popup appears only for non-empty, invalid text. For example, "20" in the
                    // frequency field parses but exceeds 10.
                    if (!isInputValid() && getText().length() > 0) {
                        showToolTip();
                    }
                }

                public void mouseExited(MouseEvent e) {
                    if (toolTipPopup != null) {
                        toolTipPopup.hide();
                    }
                }
            });
            ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {

                // insert string if input is valid and total length is not too high
                @Override
                public void insertString(DocumentFilter.FilterBypass fb, int offs,
                        String str, AttributeSet a) throws BadLocationException {
                    // The document filter only blocks edits that would make the text unparsable or
                    // longer than 260 characters. Range is not checked here, so out-of-range
                    // numbers can be typed and then show pink. remove is not overridden, so
                    // deletions, including emptying the field, are never blocked.
                    if ((fb.getDocument().getLength() + str.length()) > 260) {
                        return;
                    }
                    // The text as it would look after the edit is rebuilt and validated as a
                    // whole. Typing "." into an empty field is refused because "." alone does not
                    // parse. Typing "0" first and then "." is accepted, since "0." parses.
                    StringBuilder sb = new StringBuilder();
                    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
                    sb.insert(offs, str);

                    if (valid(sb.toString())) {
                        super.insertString(fb, offs, str, a);
                    }
                }

                // replace string if input is valid and total length is not too high
                @Override
                public void replace(DocumentFilter.FilterBypass fb, int offs,
                        int len, String str, AttributeSet a) throws BadLocationException {
                    // The replaced length is subtracted because those characters leave the
                    // document.
                    if ((fb.getDocument().getLength() + str.length() - len) > 260) {
                        return;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
                    sb.replace(offs, offs + len, str);
                    // A replacement that would leave the field empty is refused, because the empty
                    // string does not parse.
                    if (valid(sb.toString())) {
                        super.replace(fb, offs, len, str, a);
                    }
                }

                // check if entered value is long or double
                private boolean valid(String str) {
                    try {
                        // The flag is read on each call, so setLongValue after construction still
                        // takes effect.
                        if (isLongValue) {
                            Long.parseLong(str);
                        } else {
                            Double.parseDouble(str);
                        }
                        return true;
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }
            });
        }

        // sets minimal value
        public void setMinValue(double value) {
            minValue = value;
        }

        // sets maximal value
        public void setMaxValue(double value) {
            maxValue = value;
        }

        // sets flag for long value
        public void setLongValue(boolean isLongValue) {
            this.isLongValue = isLongValue;
        }

        // sets tooltip text
        @Override
        public void setToolTipText(String str) {
            // The text is stored only in this field's own JToolTip, and the inherited method is
            // not called. So no standard hover tooltip is registered, and the text appears only
            // through showToolTip.
            toolTip.setTipText(str);
        }

        // shows tooltip
        private void showToolTip() {
            // The popup is placed 10 px right of and 25 px below the field's on-screen origin. It
            // is opened from mouseEntered, when the field is showing.
            toolTipPopup = PopupFactory.getSharedInstance().getPopup(this, toolTip,
                    getLocationOnScreen().x + 10, getLocationOnScreen().y + 25);
            toolTipPopup.show();
        }

        // if value is incorrect marks textfield background with pink color
        private void checkField() {
            // Empty text is invalid but is kept white, so only non-empty invalid text turns pink.
            if (isInputValid()) {
                setBackground(Color.WHITE);
            } else if (getText().length() > 0) {
                setBackground(Color.PINK);
            } else {
                setBackground(Color.WHITE);
            }
        }

        // this methods call automatic check of entered value
        public void changedUpdate(DocumentEvent e) {
            // All three document callbacks do the same recheck.
            checkField();
            updateStartButton();
        }

        public void insertUpdate(DocumentEvent e) {
            checkField();
            updateStartButton();
        }

        public void removeUpdate(DocumentEvent e) {
            checkField();
            updateStartButton();
        }

        /**
         * @return true if current value is valid
         */
        public boolean isInputValid() {
            // Duration text goes through Long.parseLong, so "5.0" is rejected. The result is
            // widened to double for the comparison with the bounds.
            String str = getText();
            try {
                double value;
                if (isLongValue) {
                    value = Long.parseLong(str);
                } else {
                    value = Double.parseDouble(str);
                }
                // "NaN" parses as a double but fails both comparisons, so it counts as invalid.
                if (value >= minValue && value <= maxValue) {
                    return true;
                }
                return false;
            } catch (Exception e) { // missing or malformed number
                return false;
            }
        }
    }
}
