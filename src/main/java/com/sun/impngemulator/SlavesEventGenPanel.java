/*
 * Builds the external-events tab for the slave bus. The bus, reached through the injected bridge,
 * may contribute an events panel, which start() wraps in a scroll pane above a help button inside
 * one GridBag panel. The panel is fetched once and cached, so isEmptyConfiguration() and start()
 * see the same result; both need the bridge and its bus set first. A null contribution leaves the
 * GUI blank and marks the configuration empty.
 */
package com.sun.impngemulator;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveEventsPanel;
import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The panel to provide UI for external events generator, showing the events
 * panel contributed by the slave bus.
 */
public class SlavesEventGenPanel implements EventGenUI, ConfigDependentTab {

    private String titleUIKey;
    private SlavesBridge slavesBridge;
    private SlaveEventsPanel eventsPanel = null;
    /**
     * Separates "not asked yet" from "bus returned null", so a null contribution is not requested
     * from the bus again.
     */
    private boolean eventsPanelObtained = false;
    private String[] apiName;
    private Action helpTopicsAction;
    private JPanel gui = new JPanel();

    public SlavesEventGenPanel() {
    }

    public void setTitleUIKey(String titleUIKey) {
        this.titleUIKey = titleUIKey;
    }

    public void setSlavesBridge(SlavesBridge slavesBridge) {
        this.slavesBridge = slavesBridge;
    }

    public void setExternalEventManager(ExternalEventManager manager) {
        // Registration happens as soon as the manager is injected, before start() has built any
        // GUI.
        manager.register(this);
    }

    /**
     * Initialize UI: the contributed events panel and the help button.
     */
    public void start() {
        SlaveEventsPanel eventsPanel = getEventsPanel();
        if (eventsPanel != null) {
            eventsPanel.initialize();
            JScrollPane scrollPane = new JScrollPane(eventsPanel);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            gui.setLayout(new GridBagLayout());
            gui.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(5, 5, 0, 5), 0, 0));
            JButton helpButton = new JButton();
            ToolkitResources.setLocalizedText(helpButton, ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.SLAVES.HELP_BUTTON.TITLE"));
            // The help action must be set before start(), because it is attached only here and a
            // later setter call does not reach the button.
            helpButton.addActionListener(helpTopicsAction);
            // Relative gridy puts the button on the row below the scroll pane; zero weights and
            // LAST_LINE_END keep it at its natural size in the bottom-right corner, while the
            // scroll pane's 1.0 weights take the rest of the space.
            gui.add(helpButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 0.0, 0.0,
                    GridBagConstraints.LAST_LINE_END, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
        }
    }

    public boolean isEmptyConfiguration() {
        return getEventsPanel() == null;
    }

    private SlaveEventsPanel getEventsPanel() {
        if (!eventsPanelObtained) {
            // The flag is set before the bus is asked, so even a failing call is not repeated and
            // later calls return the cached field.
            eventsPanelObtained = true;
            eventsPanel = slavesBridge.getBus().contributeEventsPanel();
        }
        return eventsPanel;
    }

    public void setParent(ExternalEventManager parent) {
    }

    public String getTitle() {
        return ToolkitResources.getString(titleUIKey);
    }

    public JPanel getGUI() {
        return gui;
    }

    public String getEventData(String id) {
        return null;
    }

    public void setAPIName(String apiNames) {
        List /* String */ names = StringUtils.parseList(apiNames);
        // The parsed list becomes the array that getAPIName() returns unchanged.
        apiName = (String[]) names.toArray(new String[names.size()]);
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
}
