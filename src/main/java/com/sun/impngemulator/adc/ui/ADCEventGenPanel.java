/*
 * Builds the ADC tab of the event generator: a combo box of the ADC channels, a slider and spinner
 * that set the shown channel's value by hand, and a check box with a DAC channel combo that
 * switches that channel to follow a DAC channel's value instead. The panel stays empty until start
 * runs; start attaches an ADCValueSupplier to every channel, then createChannelPanel builds the
 * controls once and initChannelPanel loads the first channel into them. Choosing another channel
 * calls initChannelPanel again, which moves selectedCurrentChannel, the one field every listener
 * writes through, and restores that channel's range, value and input mode from its supplier. The
 * remaining methods answer the host toolkit's queries for title, panel, help action and API names.
 */
package com.sun.impngemulator.adc.ui;

import com.sun.impngemulator.adc.ADCBridge;
import com.sun.impngemulator.adc.ADCChannel;
import com.sun.impngemulator.adc.ValueSupplier;
import com.sun.impngemulator.dac.DACBridge;
import com.sun.impngemulator.dac.DACChannel;
import com.sun.impngemulator.dac.configuration.DACChannelsConfiguration;
import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

/**
 * Container class for all ADC related elements.
 *
 */
public class ADCEventGenPanel implements EventGenUI, ConfigDependentTab {

    /**
     * Main JPanel containing the manual generation for the ADC and the help
     * button.
     */
    private final JPanel gui = new JPanel();
    /**
     * Filled by setAPIName from the list StringUtils parses out of one string; null until then.
     */
    private String[] apiName;
    /**
     * Read once by start for the help button, so it has to be set before start to reach that
     * button.
     */
    private Action helpTopicsAction;
    /**
     * The spinner and slider always show the same value; each one's change listener sets the other
     * and writes the value to selectedCurrentChannel.
     */
    private JSpinner spinner;
    private JSlider slider;
    private JComboBox dacChannelsComboBox;
    private JCheckBox dacInputCheckBox;
    /**
     * Channel the controls currently show and every listener writes to; set by initChannelPanel,
     * and null when there are no ADC channels.
     */
    private ADCChannel selectedCurrentChannel;

    public void start() {
        gui.setLayout( new GridBagLayout() );
        // Copied into a new list so sorting by the channels' natural order leaves ADCBridge's
        // collection as it was; the channel combo and its listener both rely on this one sorted
        // order.
        List<ADCChannel> channels = new ArrayList<ADCChannel>( ADCBridge.getChannels() );
        Collections.sort( channels );
        // Every channel gets its supplier here and keeps it, so it delivers its input value before
        // it is shown, and its DAC choice and input mode survive switching between channels.
        for ( ADCChannel channel : channels ) {
            channel.setValueSupplier( new ADCValueSupplier( channel ) );
        }

        // dac channels for use with dac->adc loopback
        DACChannelsConfiguration dacConfig = DACBridge.getConfiguration();
        // Names in configuration order; they become the DAC combo's items and are later turned
        // back into handles by name.
        List<String> dacChannelNames = new ArrayList<String>();
        for ( DACChannel dacChannel : dacConfig.getChannels() ) {
            dacChannelNames.add( dacChannel.getName() );
        }

        JPanel contentPanel = new JPanel( new GridBagLayout() );
        contentPanel.add( new JLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNELS.TITLE" ) ),
                new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets( 0, 0, 5, 0 ), 0, 0 ) );

        // The items come from the sorted list, so an item's index in the combo is also its index
        // in channels, which the action listener below depends on.
        JComboBox channelCombo = new JComboBox( channels.toArray( new ADCChannel[0] ) );
        channelCombo.setRenderer( new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus ) {
                Component component = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                // Each item's accessible name is the channels title, a space, and the text the
                // default renderer has just set from the channel's toString.
                component.getAccessibleContext().setAccessibleName(
                        ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNELS.TITLE" ) + " " + getText() );
                return component;
            }
        } );
        // A preferred width of 0 stops long channel names from widening the layout; the HORIZONTAL
        // fill with weight 1.0 then stretches the combo to the space available.
        channelCombo.setPreferredSize( new Dimension( 0, channelCombo.getPreferredSize().height ) );
        contentPanel.add( channelCombo, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        channelCombo.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                JComboBox channelCombo = (JComboBox) e.getSource();
                int index = channelCombo.getSelectedIndex();

                ADCChannel selectedChannel = channels.get( index );
                // Reloads the shared slider, spinner and DAC controls for this channel instead of
                // building new ones.
                initChannelPanel( selectedChannel );

                // The tooltip carries the full channel text, which the narrowed combo may cut off.
                channelCombo.setToolTipText( selectedChannel.toString() );
            }
        } );
        // With no ADC channels initChannelPanel receives null and returns at once, so the controls
        // keep their empty placeholder ranges.
        contentPanel.add( createChannelPanel( dacChannelNames, channels.isEmpty() ? null : channels.get( 0 ) ),
                new GridBagConstraints( 0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        // Glue with weighty 1.0 takes all extra height, keeping the controls pinned to the top.
        contentPanel.add( Box.createVerticalGlue(),
                new GridBagConstraints( 0, 2, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        gui.add( contentPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        JButton helpButton = new JButton();
        ToolkitResources.setLocalizedText( helpButton, ToolkitResources.getString( "IMP-NG.TAB_ADC.HELP_BUTTON.TEXT" ) );
        // Adds whatever helpTopicsAction holds at this moment; a later setHelpTopicsAction does
        // not reach this button.
        helpButton.addActionListener( helpTopicsAction );
        gui.add( helpButton, new GridBagConstraints( 0, 1, 1, 1, 0, 0.0, GridBagConstraints.LAST_LINE_END,
                GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    private JPanel createChannelPanel( List<String> dacChannelNames, ADCChannel selectedChannel ) {
        JPanel channelPanel = new JPanel( new GridBagLayout() );
        spinner = new JSpinner();
        // Placeholder with an empty range; initChannelPanel installs a model with the channel's
        // own bounds and a step of 1.
        SpinnerNumberModel model = new SpinnerNumberModel( 0, 0, 0, 0 );
        spinner.setModel( model );
        channelPanel.add( spinner, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Same empty placeholder range as the spinner, widened by initChannelPanel.
        slider = new JSlider( 0, 0, 0 );
        channelPanel.add( slider, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        slider.setPaintLabels( true );
        slider.addChangeListener( new ChangeListener() {

            @Override
            public void stateChanged( ChangeEvent e ) {
                // The two listeners call each other, but only for one round trip: moving the
                // slider to 512 sets the spinner to 512, whose listener sets the slider to 512,
                // which it already holds, so no further event fires and the channel just receives
                // 512 twice.
                spinner.setValue( slider.getValue() );
                selectedCurrentChannel.setCurrentValue( slider.getValue() );
            }
        } );

        spinner.addChangeListener( new ChangeListener() {

            @Override
            public void stateChanged( ChangeEvent e ) {
                // The cast holds because every spinner model here is built from int values.
                Integer value = (Integer) ( (SpinnerNumberModel) spinner.getModel() ).getNumber();
                slider.setValue( value.intValue() );
                selectedCurrentChannel.setCurrentValue( value );
            }
        } );

        dacChannelsComboBox = new JComboBox( dacChannelNames.toArray( new String[dacChannelNames.size()] ) );
        channelPanel.add( dacChannelsComboBox, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        // Stays disabled until DAC input is switched on; updateChannelInput toggles it.
        dacChannelsComboBox.setEnabled( false );

        dacChannelsComboBox.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                JComboBox cb = (JComboBox) e.getSource();
                String name = (String) cb.getSelectedItem();
                // Names go to DACBridge as UTF-8 bytes; handle stays -1 if that conversion throws.
                int handle = -1;
                try {
                    handle = DACBridge.getHandleFromName( name.getBytes( "UTF-8" ) );
                } catch ( UnsupportedEncodingException ex ) {
                }
                // The resolved DAC channel is what the supplier reads on every getValue while DAC
                // input is on.
                DACChannel channel = DACBridge.getChannelByHandle( handle );
                // The cast relies on start having installed an ADCValueSupplier on every channel
                // this panel shows.
                ADCValueSupplier supplier = (ADCValueSupplier) selectedCurrentChannel.getValueSupplier();
                supplier.setDacChannel( channel );
            }
        } );

        dacInputCheckBox = new JCheckBox( ToolkitResources.getString( "IMP-NG.TAB_ADC.DAC_INPUT.TEXT" ) );
        // Without DAC channels there is nothing to loop back, so DAC input cannot be switched on.
        dacInputCheckBox.setEnabled( !dacChannelNames.isEmpty() );
        channelPanel.add( dacInputCheckBox, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        dacInputCheckBox.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                JCheckBox check = (JCheckBox) e.getSource();
                ADCValueSupplier supplier = (ADCValueSupplier) selectedCurrentChannel.getValueSupplier();
                supplier.setUseDacInput( check.isSelected() );
                // Brings the check box, DAC combo, slider and spinner in line with the new mode
                // before binding a DAC channel.
                updateChannelInput( supplier );
                // Binds the item the combo shows right now, because the preselected first item
                // never fired the combo's action listener, which was added after construction;
                // without this, getValue in DAC mode would read from an unbound DAC channel.
                if ( supplier.isUseDacInput() ) {
                    String name = (String) dacChannelsComboBox.getSelectedItem();
                    int handle = -1;
                    try {
                        handle = DACBridge.getHandleFromName( name.getBytes( "UTF-8" ) );
                    } catch ( UnsupportedEncodingException ex ) {
                    }
                    DACChannel channel = DACBridge.getChannelByHandle( handle );
                    supplier.setDacChannel( channel );
                }
            }
        } );

        // Runs last because it reads and sets every control created above.
        initChannelPanel( selectedChannel );

        return channelPanel;
    }

    @Override
    public boolean isEmptyConfiguration() {
        // Empty when ADCBridge's configuration holds no channel configurations.
        return ADCBridge.getConfiguration().getChannelConfigurations().isEmpty();
    }

    /**
     * In DAC mode only the DAC combo is enabled and the manual slider and spinner are not;
     * otherwise the reverse. The check box is set from the supplier too, so switching channels
     * shows the new channel's own mode.
     */
    private void updateChannelInput( ADCValueSupplier supplier ) {
        dacInputCheckBox.setSelected( supplier.isUseDacInput() );
        dacChannelsComboBox.setEnabled( supplier.isUseDacInput() );
        slider.setEnabled( !supplier.isUseDacInput() );
        spinner.setEnabled( !supplier.isUseDacInput() );
    }

    /**
     * Fills the panel out with the GUI elements for the currently selected
     * channel.
     *
     * @param selectedChannel ADC channel which was selected in the combo box
     */
    private void initChannelPanel( ADCChannel selectedChannel ) {
        // Null only arrives from createChannelPanel when there are no ADC channels.
        if ( selectedChannel == null ) {
            return;
        }
        // Assigned before the slider is changed below, because the slider's change listener writes
        // to this channel. Its value is read first, because setting the range may fire that
        // listener with the previous channel's value.
        this.selectedCurrentChannel = selectedChannel;
        int value = selectedChannel.getCurrentValue();

        slider.setMinimum( selectedChannel.getMinValue() );
        slider.setMaximum( selectedChannel.getMaxValue() );
        slider.setValue( value );

        // The spinner starts at the slider's value, which setValue may leave unchanged and silent.
        SpinnerNumberModel model = new SpinnerNumberModel( slider.getValue(),
                selectedChannel.getMinValue(), selectedChannel.getMaxValue(), 1 );
        // Replacing the model also gives the spinner a new default editor, so the formatter that
        // rejects edits not forming a valid value has to be configured again after each
        // replacement.
        spinner.setModel( model );
        ( (DefaultFormatter) ( (JSpinner.NumberEditor) spinner.getEditor() ).getTextField().getFormatter() ).setAllowsInvalid( false );


        // Only the two ends get labels: a range of 0 to 1023 shows just "0" and "1023". If min
        // equals max the second put replaces the first, leaving one label. Keys autobox to
        // Integer, which the slider's label table needs.
        Dictionary labels = new Hashtable();
        labels.put( selectedChannel.getMinValue(), new JLabel( "" + selectedChannel.getMinValue() ) );
        labels.put( selectedChannel.getMaxValue(), new JLabel( "" + selectedChannel.getMaxValue() ) );
        slider.setLabelTable( labels );

        // Restores this channel's own input mode, kept in its supplier across channel switches.
        ADCValueSupplier supplier = (ADCValueSupplier) selectedChannel.getValueSupplier();
        updateChannelInput( supplier );
        // A channel never bound to a DAC channel leaves the combo on the previous selection.
        // Selecting a name can fire the DAC combo's action listener, which binds that channel to
        // selectedCurrentChannel, already this channel.
        DACChannel dacChannel = supplier.getDACChannel();
        if ( dacChannel != null ) {
            dacChannelsComboBox.setSelectedItem( dacChannel.getName() );
        }
    }

    /**
     * Does nothing with the parent it is given.
     */
    public void setParent( ExternalEventManager parent ) {
    }

    public String getTitle() {
        return ToolkitResources.getString( "IMP-NG.TAB_ADC.TITLE" );
    }

    public JPanel getGUI() {
        return gui;
    }

    public String getEventData( String param ) {
        // No event to return.
        return null;
    }

    public void setAPIName( String apiName ) {
        // Split by StringUtils.parseList and stored as an array for getAPIName.
        List<String> nameList = StringUtils.parseList( apiName );
        this.apiName = nameList.toArray( new String[nameList.size()] );
    }

    public String[] getAPIName() {
        return apiName;
    }

    public void setHelpTopicsAction( Action helpAction ) {
        helpTopicsAction = helpAction;
    }

    public Action getHelpTopicsAction() {
        return helpTopicsAction;
    }

    public void setExternalEventManager( ExternalEventManager em ) {
        // Registers this tab with the manager; nothing else is kept from it.
        em.register( this );
    }

    /**
     * Value supplier to configure the value change source of the ADC.
     */
    private class ADCValueSupplier implements ValueSupplier {

        /**
         * False at first, so a new supplier starts in manual mode and returns the ADC channel's
         * own value.
         */
        private boolean useDacInput;
        /**
         * Null until the DAC combo or check box listener binds a DAC channel.
         */
        private DACChannel dacChannel;
        private ADCChannel adcChannel;

        private ADCValueSupplier( ADCChannel adcChannel ) {
            this.adcChannel = adcChannel;
        }

        public void setDacChannel( DACChannel channel ) {
            this.dacChannel = channel;
        }

        public DACChannel getDACChannel() {
            return dacChannel;
        }

        public boolean isUseDacInput() {
            return useDacInput;
        }

        public void setUseDacInput( boolean useDacInput ) {
            this.useDacInput = useDacInput;
        }

        @Override
        public int getValue() {
            // In DAC mode the ADC channel follows the bound DAC channel's current value as a
            // loopback; otherwise it returns the value the slider or spinner last wrote to the ADC
            // channel.
            if ( useDacInput ) {
                return dacChannel.getCurrentValue();
            } else {
                return adcChannel.getCurrentValue();
            }
        }
    }
}
