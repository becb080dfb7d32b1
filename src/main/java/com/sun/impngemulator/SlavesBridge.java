package com.sun.impngemulator;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveBus;

import javax.swing.event.EventListenerList;

/**
 * This class is supposed to provide handlers for imlet's bridge between device 
 * and imlet and listener support for emulator components (like log or visualization)
 */
public class SlavesBridge implements DevAccessEventGenerator {

    /**
     * Must be set before getConfiguration is called, or it throws NullPointerException.
     */
    private SlavesConfigurationHolder configurationHolder;
    /**
     * Stays null until setBus; SPIBridge checks for null before every use.
     */
    private SlaveBus bus;
    private EventListenerList listenerList = new EventListenerList();

    public void setConfigurationHolder(SlavesConfigurationHolder holder) {
        this.configurationHolder = holder;
    }

    public void addDevAccessEventListener(DevAccessEventListener listener) {
        listenerList.add(DevAccessEventListener.class, listener);
    }

    public void removeDevAccessEventListener(DevAccessEventListener listener) {
        listenerList.remove(DevAccessEventListener.class, listener);
    }

    protected void fireDevAccessEvent(DevAccessEvent event) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == DevAccessEventListener.class) {
                ((DevAccessEventListener) listeners[i + 1]).devAccessEventOccured(event);
            }
        }
    }

    protected SlavesConfiguration getConfiguration() {
        return configurationHolder.getConfiguration();
    }

    public void setBus(SlaveBus bus) {
        this.bus = bus;
    }

    public SlaveBus getBus() {
        return bus;
    }
}
