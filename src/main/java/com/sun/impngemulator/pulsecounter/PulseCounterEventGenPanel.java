/*
 * Builds a Swing tab with one row per configured pulse counter, each row showing the counter's
 * name and a button that feeds one pulse into it, plus a help button. The configuration must be
 * supplied through setPulseCounterConfigurationHolder before start() or isEmptyConfiguration()
 * runs, because both read it. A button click goes straight to
 * PulseCounterBridge.counterValueChanged with that row's handle. This bypasses the pin binders'
 * edge detection, and the bridge counts the pulse only for a counter whose counting has been
 * started.
 */
package com.sun.impngemulator.pulsecounter;

import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Pulse counter event generator panel.
 *
 *
 */
public class PulseCounterEventGenPanel implements EventGenUI, ConfigDependentTab {
    /**
     * Returned by getGUI(); it stays empty until start() fills it.
     */
    private final JPanel gui = new JPanel();
    private String[] apiName;
    private Action helpTopicsAction;
    /**
     * Taken from the holder; null until setPulseCounterConfigurationHolder is called.
     */
    private PulseCounterConfiguration configuration;
    
    public PulseCounterEventGenPanel() {
    }
    
    public void start() {
        gui.setLayout(new GridBagLayout());        
        
        JPanel counterPanel = new JPanel();
        counterPanel.setLayout(new GridBagLayout());
        // Rows follow the order that getCounters() returns, which comes from a HashMap, not the
        // order of the counters' ids.
        PulseCounter [] counters = configuration.getCounters();
        for (int i = 0; i < counters.length; i++) {
            // total counter panel
            JPanel counterSubpanel = new JPanel();
            counterSubpanel.setLayout(new GridBagLayout());
            counterSubpanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));                              
            
            // counter name label            
            JTextField counterName = new JTextField(counters[i].getName());                
            // A read-only text field made to look like a label: it takes the subpanel's background
            // and has its border removed.
            counterName.setEditable(false);            
            counterName.setBackground(counterSubpanel.getBackground());
            counterName.setBorder(BorderFactory.createEmptyBorder());
            
            GridBagConstraints counterNameConstraints = new GridBagConstraints();
            counterNameConstraints.gridx = 0;
            counterNameConstraints.gridy = 0;
            counterNameConstraints.weightx = 1.0;
            counterNameConstraints.fill = GridBagConstraints.NONE;
            counterNameConstraints.anchor = GridBagConstraints.WEST;
            counterNameConstraints.insets = new Insets(5, 5, 5, 5);
            counterSubpanel.add(counterName, counterNameConstraints); 
            
            // button
            JButton sendPulseButton = new JButton();
            String localizedText = ToolkitResources.getString("IMP-NG.TAB_PULSE_COUNTER.SEND_BUTTON");
            ToolkitResources.setLocalizedText(sendPulseButton, localizedText);
            
            GridBagConstraints sendPulseConstraints = new GridBagConstraints();
            sendPulseConstraints.gridx = 1;
            sendPulseConstraints.gridy = 0;
            sendPulseConstraints.weightx = 0.0;
            sendPulseConstraints.fill = GridBagConstraints.NONE;
            sendPulseConstraints.anchor = GridBagConstraints.SOUTH;
            sendPulseConstraints.insets = new Insets(5, 0, 5, 5);
            counterSubpanel.add(sendPulseButton, sendPulseConstraints);   
            
            // Copied into a final local so that each anonymous listener keeps its own row's
            // handle.
            final int handle = counters[i].getHandle();
            sendPulseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Ignored unless startCounting has registered the handle. For example, with a
                    // limit of 3, the third and sixth clicks each queue a limit-reached event for
                    // pollNextMessage.
                    PulseCounterBridge.counterValueChanged(handle);
                }
            }); 
            
            GridBagConstraints counterConstraints = new GridBagConstraints();
            counterConstraints.gridx = 1;
            // Every subpanel sits in column 1 at row i, so the rows stack vertically and stretch
            // across the width.
            counterConstraints.gridy = i;
            counterConstraints.weightx = 1.0;
            counterConstraints.fill = GridBagConstraints.HORIZONTAL;
            counterConstraints.insets = new Insets(0, 0, 5, 0);
            
            counterPanel.add(counterSubpanel, counterConstraints);
        }
        
        // For scrollbar layout.
        JPanel tempPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(0, 0, 0, 0);
        tempPanel.add(counterPanel, c);
    
        JScrollPane scrollPane = new JScrollPane(tempPanel);
        scrollPane.setBorder(null);
            
        // Main panel.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = new Insets(5, 5, 5, 5);
        // With fill BOTH and both weights at 1, the scroll pane takes all the space that the help
        // button below it does not use.
        gui.add(scrollPane, constraints);
        
        // help button
        JButton helpButton = new JButton();
        String localizedText = ToolkitResources.getString("IMP-NG.TAB_PULSE_COUNTER.HELP_BUTTON");
        ToolkitResources.setLocalizedText(helpButton, localizedText);
        // The action comes from setHelpTopicsAction, so it must be set before start() to take
        // effect.
        helpButton.addActionListener(helpTopicsAction);
        
        GridBagConstraints helpConstraints = new GridBagConstraints();
        helpConstraints.gridx = 0;
        helpConstraints.gridy = 1;
        helpConstraints.weightx = 1.0;
        helpConstraints.weighty = 0.0;
        helpConstraints.fill = GridBagConstraints.NONE;
        // Row 1 puts the help button below the scroll pane, in the bottom-right corner.
        helpConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        helpConstraints.insets = new Insets(5, 5, 5, 5);
        gui.add(helpButton, helpConstraints);
    }
    
    public void setParent(ExternalEventManager parent) {
    }

    public void setPulseCounterConfigurationHolder(PulseCounterConfigurationHolder configurationHolder) {
        configuration = configurationHolder.getConfiguration();
    }    
    
    public String getTitle() {
        return ToolkitResources.getString("IMP-NG.TAB_PULSE_COUNTER.TITLE");
    }

    public JPanel getGUI() {
        return gui;
    }

    public String getEventData(String reserved) {
        // The panel supplies no event data; pulses go to the bridge directly instead.
        return null;
    }
    
    public boolean isEmptyConfiguration() {
        // True when no counters are configured.
        return configuration.getCounters().length == 0;
    }

    public void setAPIName(String apiName) {
        // Splits the given string into a list with StringUtils.parseList and keeps it as an array
        // for getAPIName().
        List list = StringUtils.parseList(apiName);
        this.apiName = (String[])list.toArray(new String[list.size()]);
    }

    public String[] getAPIName() {
        return apiName;
    }

    public void setHelpTopicsAction(Action helpTopicsAction) {
        this.helpTopicsAction = helpTopicsAction;
    }

    public Action getHelpTopicsAction() {
        return helpTopicsAction;
    }

    public void setExternalEventManager(ExternalEventManager evm) {
        // Registers this panel with the given manager instead of storing the manager, so setParent
        // can stay empty.
        evm.register(this);
    }
    
}
