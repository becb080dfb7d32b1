/*
 * Drives the ADC panel of the external-events window on the Swing event thread. It checks, through
 * SampleDevice.read, the value the device then reads from the chosen channel. Combo 0 picks the
 * ADC channel, and combo 1 picks the DAC used as input. One test sets the input by slider, by
 * spinner and finally from a DAC. The other switches channels and back, checking that each
 * channel's value is kept and shown.
 */
package com.sun.impngemulator.adc.ui;

import static com.sun.impngemulator.IMPNGEmulatorTest.find;
import static com.sun.impngemulator.adc.SampleDevice.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.impngemulator.adc.ADCBridge;
import com.sun.impngemulator.adc.SampleDevice;
import com.sun.impngemulator.dac.DACBridge;
import com.sun.kvem.ExternalEventManager;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * The ADC panel of the external-events window: channel combo, spinner, slider, DAC input.
 */
public class ADCEventGenPanelTest {

    private List<JComboBox> combos;
    private JSpinner spinner;
    private JSlider slider;

    @Before
    public void start() throws Exception {
        // Each test builds a fresh sample device, so the controls found here belong to the new
        // emulator.
        ExternalEventManager manager = SampleDevice.start().eventManager;
        JTabbedPane panels = (JTabbedPane) manager.getFrame().getContentPane().getComponent(0);
        JPanel gui = (JPanel) panels.getComponentAt(panels.indexOfTab("ADC"));
        // The first combo chooses the channel and the second the DAC source, in the order the
        // tests use them.
        combos = find(gui, JComboBox.class);
        spinner = find(gui, JSpinner.class).get(0);
        slider = find(gui, JSlider.class).get(0);
    }

    @Test
    public void sliderSpinnerAndDacSetTheInputTheDeviceReads() throws Exception {
        int handle = ADCBridge.openChannelById(0);
        // Components are changed only on the event thread, and invokeAndWait returns after the
        // change, so read sees the new input.
        SwingUtilities.invokeAndWait(() -> slider.setValue(100));
        assertEquals(100, read(handle));
        SwingUtilities.invokeAndWait(() -> spinner.setValue(50));
        // Setting the spinner also moves the slider.
        assertEquals(50, slider.getValue());
        assertEquals(50, read(handle));

        // The DAC handle is looked up by name, and openById(1) opens that same DAC 1.
        int dac = DACBridge.getHandleFromName("DAC 1".getBytes("UTF-8"));
        DACBridge.openById(1);
        SwingUtilities.invokeAndWait(() -> {
            // Clicking the checkbox and choosing DAC 1 moves the input to the DAC, which disables
            // the slider.
            find(slider.getParent(), JCheckBox.class).get(0).doClick();
            combos.get(1).setSelectedItem("DAC 1");
        });
        assertFalse(slider.isEnabled());
        // Writing 77 to DAC 1 becomes the ADC input that read returns.
        DACBridge.setValuesStart(dac, new int[] {77});
        assertEquals(77, read(handle));
    }

    @Test
    public void choosingAnotherChannelKeepsEachChannelsValue() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            slider.setValue(100);
            // ADC 1 was never set, so both controls show 0 for it.
            combos.get(0).setSelectedIndex(1);
        });
        assertEquals(0, slider.getValue());
        assertEquals(0, spinner.getValue());
        SwingUtilities.invokeAndWait(() -> combos.get(0).setSelectedIndex(0));
        assertEquals(100, slider.getValue());
        // Choosing the shown channel again leaves the slider silent; the spinner must follow it.
        SwingUtilities.invokeAndWait(() -> combos.get(0).setSelectedIndex(0));
        assertEquals(100, spinner.getValue());
    }
}
