/*
 * Shows one ADC channel configuration's properties as read-only text fields in label and value
 * rows. The constructor builds the rows once through createUI; setChannel then fills every field
 * from the given configuration and registers the panel as that configuration's listener, taking
 * the registration off any earlier one. After that only the sampling interval is refreshed live,
 * through samplingIntervalChanged.
 */
package com.sun.impngemulator.adc.ui;

import com.sun.impngemulator.adc.ADCChannelConfiguration;
import com.sun.impngemulator.adc.ADCChannelListener;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ADCPropertiesPanel extends JPanel implements ADCChannelListener {

    /**
     * Configuration currently shown and listened to; null until the first setChannel.
     */
    private ADCChannelConfiguration channel;
    /**
     * Replaced in createUI; kept as a field so setChannel can hide the ID row.
     */
    private JLabel idLabel = new JLabel();
    private JTextField idField;
    private JTextField converterNumberField;
    private JTextField channelNumberField;
    private JTextField resolutionField;
    private JTextField minValueField;
    private JTextField maxValueField;
    private JTextField samplingIntervalField;
    private JTextField minumumSamplingIntervalField;
    private JTextField vRefValueField;
    private JTextField samplingTimeField;

    public ADCPropertiesPanel() {
        createUI();
    }

    public void setChannel( ADCChannelConfiguration channel ) {
        // Unregistering first keeps an earlier configuration from triggering
        // samplingIntervalChanged, which reads whatever channel holds when it runs.
        if ( this.channel != null ) {
            this.channel.removeChannelListener( this );
        }
        channel.addChannelListener( this );

        this.channel = channel;
        idField.setText( String.valueOf( channel.getId() ) );
        // An ID of -1 hides both the label and the field, taking the ID row out of view.
        boolean hasId = channel.getId() != -1;
        idLabel.setVisible( hasId );
        idField.setVisible( hasId );
        converterNumberField.setText( String.valueOf( channel.getConverterNumber() ) );
        channelNumberField.setText( String.valueOf( channel.getChannelNumber() ) );
        resolutionField.setText( String.valueOf( channel.getResolution() ) );
        minValueField.setText( String.valueOf( channel.getMinValue() ) );
        maxValueField.setText( String.valueOf( channel.getMaxValue() ) );
        samplingIntervalField.setText( String.valueOf( channel.getSamplingInterval() ) );
        minumumSamplingIntervalField.setText( String.valueOf( channel.getMinSamplingInterval() ) );
        // The reference value is divided by 1000 in BigDecimal, so 3300 shows as 3.3 and 2500 as
        // 2.5 without rounding; toPlainString keeps large values out of exponent notation.
        vRefValueField.setText( new BigDecimal( channel.getMVRef() ).divide( new BigDecimal( 1000 ) ).toPlainString() );
        samplingTimeField.setText( String.valueOf( channel.getSamplingTime() ) );
    }

    @Override
    public void samplingIntervalChanged() {
        // The callback may come from any thread, so the field update is handed to the Swing event
        // thread; it reads channel when it runs, not when it was queued.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                samplingIntervalField.setText( String.valueOf( channel.getSamplingInterval() ) );
            }
        } );
    }

    private void createUI() {
        setLayout( new GridBagLayout() );
        // Column 0 holds bold labels and column 1 stretching fields; with RELATIVE rows and labels
        // and fields added in turn, each field lands beside its label, so the add order below is
        // the row order on screen. GridBagLayout copies constraints on add, so both objects are
        // reused for every row.
        GridBagConstraints labelC = new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
                0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets( 5, 5, 0, 5 ), 0, 0 );
        GridBagConstraints textC = new GridBagConstraints( 1, GridBagConstraints.RELATIVE, 1, 1,
                1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 5, 0, 5 ), 0, 0 );
        // The fields take the panel's own background and no border, so they read as plain text
        // while still being selectable.
        Color background = getBackground();

        // Label and field share one resource string, so the field's accessible name matches the
        // visible label.
        idLabel = createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.ID" ) );
        add( idLabel, labelC );
        idField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.ID" ) );
        add( idField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.CONV_NUM" ) ), labelC );
        converterNumberField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.CONV_NUM" ) );
        add( converterNumberField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.CHANNEL_NUM" ) ), labelC );
        channelNumberField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.CHANNEL_NUM" ) );
        add( channelNumberField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.MIN_VAL" ) ), labelC );
        minValueField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.MIN_VAL" ) );
        add( minValueField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.MAX_VAL" ) ), labelC );
        maxValueField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.MAX_VAL" ) );
        add( maxValueField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.RESOLUTION" ) ), labelC );
        resolutionField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.RESOLUTION" ) );
        add( resolutionField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.MIN_SAMPL_INTER" ) ), labelC );
        minumumSamplingIntervalField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.MIN_SAMPL_INTER" ) );
        add( minumumSamplingIntervalField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.SAMPL_INTER" ) ), labelC );
        samplingIntervalField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.SAMPL_INTER" ) );
        add( samplingIntervalField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.REF_VOLTAGE" ) ), labelC );
        vRefValueField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.REF_VOLTAGE" ) );
        add( vRefValueField, textC );
        add( createLabel( ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.SAMPLING_TIME" ) ), labelC );
        samplingTimeField = createField( background, ToolkitResources.getString( "IMP-NG.TAB_ADC.CHANNEL_PROPERTIES.SAMPLING_TIME" ) );
        add( samplingTimeField, textC );
        // Leaves only a 5 pixel gap below the last row.
        setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 0 ) );
    }

    private JLabel createLabel( String text ) {
        JLabel label = new JLabel( text );
        // Bold marks the labels apart from the borderless value fields.
        label.setFont( label.getFont().deriveFont( Font.BOLD ) );
        return label;
    }

    /**
     * Read-only field styled to blend into the panel; its accessible name stands in for a label,
     * since no label is attached to it.
     */
    private JTextField createField( Color background, String accessibleName ) {
        JTextField textField = new JTextField();
        textField.getAccessibleContext().setAccessibleName( accessibleName );
        textField.setEditable( false );
        textField.setBackground( background );
        textField.setBorder( BorderFactory.createEmptyBorder() );
        return textField;
    }
}
