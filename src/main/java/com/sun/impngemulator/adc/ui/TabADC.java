/*
 * Shows the channels of the ADC configuration from ADCBridge in a name-sorted combo box, with an
 * ADCPropertiesPanel below it that displays the selected channel. start builds the widgets through
 * createUI and only then attaches the combo listener in setListeners, because the listener needs
 * the box and panel that createUI creates. Each action event from the combo box passes the
 * selected channel to the properties panel. isEmptyConfiguration lets the host ask whether there
 * are any channels to show.
 */
package com.sun.impngemulator.adc.ui;

import com.sun.impngemulator.adc.ADCBridge;
import com.sun.impngemulator.adc.ADCChannelConfiguration;
import com.sun.impngemulator.adc.ADCConfiguration;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * ADC Configuration panel
 */
public class TabADC extends JPanel implements ConfigDependentTab {

    /**
     * The list of channels
     */
    private JComboBox channelsBox;

    /**
     * The selected channel's properties
     */
    private ADCPropertiesPanel propertiesPanel;


    /**
     * Set title of the tab
     * 
     * @param title (String) unlocalized string of panel title
     */
    public void setTitle(String title) {
        // The argument is a resource key, and the tab's name becomes its localized text.
        this.setName(ToolkitResources.getString(title));
    }

    /**
     * start the JPanel
     */
    public void start() {
        // The order matters: setListeners uses channelsBox, which is null until createUI has run.
        this.createUI();
        this.setListeners();
    }


    /**
     * Check for empty Configuration
     *
     * @return true if the configuration is empty
     */
    public boolean isEmptyConfiguration() {
        ADCConfiguration adcConfig = ADCBridge.getConfiguration();

        // A missing configuration counts as empty, the same as one with no channels.
        return adcConfig == null || adcConfig.getChannelConfigurations().isEmpty();
    }


    /**
     * Create the bulk of the panel, the central region.
     */
    private void createUI() {
        this.setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.add(this.getMainPanel(), BorderLayout.CENTER);
    }

    private JPanel getMainPanel() {
        final ADCConfiguration config = ADCBridge.getConfiguration();
        final Collection<ADCChannelConfiguration> channelConfigurations;

        if (config != null) {
            channelConfigurations = config.getChannelConfigurations();
        } else {
            // Without a configuration the tab still builds, with an empty combo box and a
            // properties panel that has no channel.
            channelConfigurations = Collections.<ADCChannelConfiguration>emptyList();
        }

        final JLabel channelsLabel = new JLabel(ToolkitResources.getString("IMP-NG.TAB_ADC.CHANNELS.LABEL"));

        // The channels are copied into an array, so sorting never reorders the configuration's own
        // collection.
        final ADCChannelConfiguration[] channels = channelConfigurations.toArray(new ADCChannelConfiguration[channelConfigurations.size()]);
        Arrays.sort(channels, new Comparator<ADCChannelConfiguration>() {
            public int compare(ADCChannelConfiguration a1, ADCChannelConfiguration a2) {
                // The sort is by String.compareTo, which is case-sensitive: "Z" sorts before "a".
                return a1.getName().compareTo(a2.getName());
            }

        });

        this.channelsBox = new JComboBox(channels);
        this.channelsBox.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value,
                                                          int index, boolean isSelected, boolean cellHasFocus) {
                // The box shows each channel's name instead of toString(); any other value is
                // rendered unchanged.
                final Component r =
                        super.getListCellRendererComponent(list,
                                value instanceof ADCChannelConfiguration ?
                                        ((ADCChannelConfiguration)value).getName() : value,
                                index, isSelected, cellHasFocus);
                r.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.TAB_ADC.CHANNELS.A11Y_NAME"));

                return r;
            }
        });
        channelsLabel.setLabelFor(this.channelsBox);

        this.propertiesPanel = new ADCPropertiesPanel();

        if (!channelConfigurations.isEmpty()) {
            // JComboBox selects its first item by default, so the panel starts on the same channel
            // the box shows.
            this.propertiesPanel.setChannel(channels[0]);
        }

        final JPanel result = new JPanel();

        result.setLayout(new GridBagLayout());
        // Row 0 holds the label and the combo box, and only the box grows in width. Row 1 holds
        // the properties panel across both columns. Row 2 holds glue that takes all extra height,
        // so the content stays at the top.
        result.add(channelsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        result.add(this.channelsBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        result.add(this.propertiesPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        result.add(Box.createVerticalGlue(), new GridBagConstraints(0, 2, 2, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        return result;
    }


    /**
     * Set the action listeners.
     */
    private void setListeners() {
        this.channelsBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // This fires on every action event, including reselecting the current item, and
                // sets the same channel again.
                propertiesPanel.setChannel((ADCChannelConfiguration)channelsBox.getSelectedItem());
            }
        });
    }

}
