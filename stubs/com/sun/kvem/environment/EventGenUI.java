/*
 * Stand-in for the host emulator's interface of the external-events window's panels.
 */
package com.sun.kvem.environment;

import com.sun.kvem.ExternalEventManager;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * A panel of the external-events window.
 */
public interface EventGenUI {

    String getTitle();

    JPanel getGUI();

    String getEventData(String key);

    void setAPIName(String apiNames);

    String[] getAPIName();

    void setHelpTopicsAction(Action helpTopicsAction);

    Action getHelpTopicsAction();

    void setParent(ExternalEventManager parent);
}
