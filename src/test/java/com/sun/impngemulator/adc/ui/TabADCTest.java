/*
 * Checks the device window's ADC tab. Choosing channel 1 in its combo fills the text fields with
 * ADC 1's settings, and an interval the device sets through the bridge then shows in the tab.
 */
package com.sun.impngemulator.adc.ui;

import static com.sun.impngemulator.IMPNGEmulatorTest.find;
import static org.junit.Assert.assertEquals;

import com.sun.impngemulator.adc.ADCBridge;
import com.sun.impngemulator.adc.SampleDevice;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The ADC tab of the device window.
 */
public class TabADCTest {

    @Test
    public void tabShowsTheChosenChannelAndFollowsItsSamplingInterval() throws Exception {
        TabADC tab = SampleDevice.start().adcTab;
        JComboBox box = find(tab, JComboBox.class).get(0);
        // id, converter, channel, min, max, resolution, min interval, interval, vref, sampling time
        List<JTextField> fields = find(tab, JTextField.class);
        assertEquals(2, box.getItemCount());
        SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(1));
        // The channel is 1, and the maximum is 4095 = 2^12 - 1 for resolution 12; the reference
        // shows in volts, 3.3 for 3300 mV.
        assertEquals("1", fields.get(2).getText());
        assertEquals("4095", fields.get(4).getText());
        assertEquals("2000", fields.get(7).getText());
        assertEquals("3.3", fields.get(8).getText());

        assertEquals(0, ADCBridge.setSamplingInterval(ADCBridge.openChannelById(1), 3000));
        // An empty task on the event thread lets any update queued there run before the field is
        // read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("3000", fields.get(7).getText());
    }
}
