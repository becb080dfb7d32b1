/*
 * A Swing tab that shows, for each configured slave, one hex view of sent data and one of received
 * data, and lets the user pick the slave from a combo box. The configuration holder and event
 * generator must be set before start() is called. start() reads the slaves, builds a pair of hex
 * panels for each, lays out the tab, and registers the tab for device-access events.
 * devAccessEventOccured then finds the slave's panel index through its handle and passes the event
 * data to that view. isEmptyConfiguration lets callers tell whether there is any slave to show.
 */
package com.sun.impngemulator;

import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.util.ToolkitResources;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TwoHexAreaTab extends JPanel implements DevAccessEventGenerator.DevAccessEventListener, ConfigDependentTab {
    
    /**
     * Index-aligned with receivedPanels and with the slave array: entry i is the view for slave i.
     * Both lists are filled only in start().
     */
    private ArrayList<HexViewPanel> sentPanels;
    private ArrayList<HexViewPanel> receivedPanels;
    private SlavePropertiesPanel propertiesPanel;
    /**
     * Each card is keyed by a slave name, so CardLayout.show with the selected combo item reveals
     * just that slave's view.
     */
    private JPanel sentDataPanel = new JPanel(new CardLayout());
    private JPanel receivedDataPanel = new JPanel(new CardLayout());
    private DevAccessEventGenerator eventGenerator;
    private SlavesConfigurationHolder configurationHolder;
    /**
     * Maps a slave handle to its index in the panel lists. If two slaves share a handle, the later
     * index overwrites the earlier one. devAccessEventOccured expects every event's handle to be a
     * key here.
     */
    private HashMap<Integer,Integer> slavePosition = new HashMap<Integer, Integer>();
    
    public TwoHexAreaTab() {
        sentPanels = new ArrayList<HexViewPanel>();
        receivedPanels = new ArrayList<HexViewPanel>();
    }
    
    public void setEventGenerator(DevAccessEventGenerator eventGenerator) {
        this.eventGenerator = eventGenerator;
    }
    
    public void setConfigurationHolder(SlavesConfigurationHolder configurationHolder) {
        this.configurationHolder = configurationHolder;
    }
    
    /**
     * The argument is a resource key. The localized text becomes the component name, not a visible
     * label.
     */
    public void setTitle(String title) {
        this.setName(ToolkitResources.getString(title));
    }

    /**
     * Both configurationHolder and eventGenerator are dereferenced here, so setConfigurationHolder
     * and setEventGenerator must be called first.
     */
    public void start() {
        setLayout(new GridBagLayout());
        //components initialization
        SlavesConfiguration configuration = configurationHolder.getConfiguration();
        String[] slaveNames = new String[configuration.getSlaveCount()];
        Slave[] wrappedSlaves = configuration.getSlaves();
        // The properties panel is typed by the runtime class of the first slave. A null class is
        // passed when the configuration has no slaves.
        propertiesPanel = new SlavePropertiesPanel(wrappedSlaves.length == 0 ? null : wrappedSlaves[0].getClass());
        
        // The loop bound comes from getSlaveCount but indexes getSlaves(), so it relies on that
        // array holding at least that many entries.
        for(int i = 0; i < slaveNames.length; i++) {
            slaveNames[i] = wrappedSlaves[i].getName();
            slavePosition.put(wrappedSlaves[i].getHandle(), i);
            HexViewPanel sent = new HexViewPanel();
            sent.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.TAB_I2C.SENT_DATA"));
            sentPanels.add(sent);
            HexViewPanel received = new HexViewPanel();
            received.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.TAB_I2C.RECEIVED_DATA"));
            receivedPanels.add(received);
            // The card name equals the combo item text, which is how the selection handler finds
            // the matching views.
            sentDataPanel.add(sentPanels.get(i), slaveNames[i]);
            receivedDataPanel.add(receivedPanels.get(i), slaveNames[i]);
        }
        //layouting;
        JLabel comboLabel = new JLabel();
           comboLabel.setText(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_LABEL"));
           
        add(comboLabel , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                 new Insets(5, 5, 5, 5), 0, 0));
        
        // The items keep slave order, so getSelectedIndex() is also the index into wrappedSlaves
        // and both panel lists.
        JComboBox slaveList = new JComboBox(slaveNames);
        slaveList.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value,
              int index, boolean isSelected, boolean cellHasFocus) 
            {
                Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Each rendered entry gets an accessible name made of the slave label plus the
                // entry's own text, so assistive tools announce which slave it is.
                comp.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_LABEL")+" "+getText());
                return comp;
            }
        });
        comboLabel.setLabelFor(slaveList);
        slaveList.getAccessibleContext().setAccessibleName(ToolkitResources.getString("IMP-NG.TAB_I2C.SLAVE_LABEL"));
        add(slaveList , new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
              new Insets(5, 5, 5, 5), 0, 0));
        
        // The properties panel spans all three columns on row 1. Its weightx of 1.0 lets it
        // stretch horizontally but not vertically.
        add(propertiesPanel , new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0,
              GridBagConstraints.NORTH, GridBagConstraints.BOTH, 
              new Insets(0, 0, 0, 0), 0, 0));
        
        JLabel labelLabel = new JLabel();
           labelLabel.setText(ToolkitResources.getString("IMP-NG.TAB_I2C.SENT_DATA"));
        add(labelLabel , new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
             new Insets(5, 5, 0, 5), 0, 0));
        
        // Both hex scroll panes have weighty 1.0, so extra vertical space is shared between the
        // sent and received views.
        add(new JScrollPane(sentDataPanel), new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0,
           GridBagConstraints.WEST, GridBagConstraints.BOTH, 
           new Insets(5, 5, 5, 5), 0, 0));
        
        labelLabel = new JLabel();
        labelLabel.setText(ToolkitResources.getString("IMP-NG.TAB_I2C.RECEIVED_DATA"));
        add(labelLabel , new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
             new Insets(5, 5, 0, 5), 0, 0));
        // The listener registration that follows comes after the lists and slavePosition are
        // filled, because incoming events index into them.
        add(new JScrollPane(receivedDataPanel), new GridBagConstraints(0, 5, 3, 1, 1.0, 1.0,
           GridBagConstraints.WEST, GridBagConstraints.BOTH, 
           new Insets(5, 5, 5, 5), 0, 0));
        
        //custom settings
        eventGenerator.addDevAccessEventListener(this);
        // This matches the combo box's initial selection, which is the first item.
        if (wrappedSlaves.length > 0) {
            propertiesPanel.setSlave(wrappedSlaves[0]);
        }
        slaveList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String selectedItem = (String)((JComboBox)e.getSource()).getSelectedItem();
                // When no slave was mapped there are no cards or slaves to switch to, so the
                // selection is ignored.
                if (slavePosition.size() > 0) {
                    ((CardLayout)sentDataPanel.getLayout()).show(sentDataPanel, selectedItem);
                    ((CardLayout)receivedDataPanel.getLayout()).show(receivedDataPanel, selectedItem);
                    propertiesPanel.setSlave(wrappedSlaves[slaveList.getSelectedIndex()]);
                }
            }
        });
    }

    /**
     * WRITE events update the received view and READ events update the sent view. Any other event
     * type is ignored.
     */
    public void devAccessEventOccured(DevAccessEventGenerator.DevAccessEvent e) {
        if (e.getType() == DevAccessEventGenerator.DevAccessEventType.WRITE) {
            receivedPanels.get(slavePosition.get(e.getSlaveHandle())).update(e.getData());
        }
        else if (e.getType() == DevAccessEventGenerator.DevAccessEventType.READ) {
            sentPanels.get(slavePosition.get(e.getSlaveHandle())).update(e.getData());
        }
    }

    /**
     * Returns true when the holder or its configuration is missing, or when the slave count is
     * zero.
     */
    public boolean isEmptyConfiguration() {
        if (configurationHolder != null) {
            SlavesConfiguration configuration = configurationHolder.getConfiguration();
            if (configuration != null && configuration.getSlaveCount() > 0) {
                return false;
            }
        }
        return true;
    }
}
