/*
 * Keeps pins and ports in maps keyed by handles drawn from one shared handle space, together with
 * the column lists and the direction and trigger description maps. start hands the description
 * maps to every pin and port and starts the pins' level-trigger timers, and stop cancels them. Pin
 * and Port call the notify methods when values change, and those methods pass each change on to
 * every registered listener.
 */
package com.sun.impngemulator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class serves as a data container for pins and ports.
 * Once directions, triggers and pin_columns are gathered from
 * property file, and pins and ports from config.xml, it keeps
 * all the Pin and Port objects mapped by their handles.
 */
public class PinsPortsHolder {

    /** All the pins by handle. */
    private HashMap<Integer,Pin> pins = new HashMap<Integer,Pin>();
    
    /** All the ports by handle. */
    private HashMap<Integer,Port> ports = new HashMap<Integer,Port>();

    /** A list of all the pins columns. */
    private ArrayList<Column> pinColumns = new ArrayList<Column>();

    /** A list of all the ports columns. */
    private ArrayList<Column> portColumns = new ArrayList<Column>();

    /* List of available pin directions */
    private HashMap<Integer, String> directions = new HashMap<Integer, String>();

    /* List of available pin triggers */
    private HashMap<Integer, String> triggers = new HashMap<Integer, String>();
    
    private ArrayList<PinChangeValueListener> pinChangeListeners =
            new ArrayList<PinChangeValueListener>();
    
    private ArrayList<PortChangeValueListener> portChangeListeners = 
            new ArrayList<PortChangeValueListener>();

    /**
     * getNextHandle leaves the chosen handle in nextHandleValue, so the put must follow it
     * directly; the same number becomes both the port's handle and its map key.
     */
    public void addPort(Port port) {
        port.setHandle(getNextHandle());
        ports.put(nextHandleValue, port);
    }

    /**
     * Pins share the handle space with ports: with pins at 1 and 2 and a port at 3, the next pin
     * gets 4.
     */
    void addPin(Pin pin) {
        pin.setHandle(getNextHandle());
        pins.put(nextHandleValue, pin);
    }

    void addPinColumn(Column pin_column) {
        pinColumns.add(pin_column);
    }

    void addPortColumn(Column port_column) {
        portColumns.add(port_column);
    }

    void setDirections(HashMap<Integer, String> directions) {
        this.directions = directions;
    }

    void setTriggers(HashMap<Integer, String> triggers) {
        this.triggers = triggers;
    }

    Column[] getPinColumns() {
        return pinColumns.toArray(new Column[0]);
    }

    Column[] getPortColumns() {
        return portColumns.toArray(new Column[0]);
    }

    /**
     * A removed handle can be handed out again, since getNextHandle searches from 1 upward.
     */
    void removePin(int handle) {
        pins.remove(handle);
    }

    void removePort(int handle) {
        ports.remove(handle);
    }

    private int nextHandleValue = 0;

    /**
     * Scans from 1 upward for the lowest handle used by neither a port nor a pin, so 0 is never
     * handed out; with 1, 2 and 4 taken it returns 3. Nothing is reserved, so repeated calls
     * return the same value until something is put under it.
     */
    int getNextHandle() {
        nextHandleValue = 1;
        while((ports.containsKey(nextHandleValue)) || (pins.containsKey(nextHandleValue))) {
            nextHandleValue++;
        }
        return nextHandleValue;
    }

    /**
     * Returns a snapshot array in the map's iteration order, which callers should not treat as
     * sorted by handle.
     */
    Port[] getPorts() {
        return ports.values().toArray(new Port[0]);
    }

    Pin[] getPins() {
        return pins.values().toArray(new Pin[0]);
    }

    public Pin getPin(int handle) {
        return pins.get(handle);
    }

    Port getPort(int handle) {
        return ports.get(handle);
    }

    boolean isValidPinHandle(int handle) {
        return pins.containsKey(handle);
    }
    
    boolean isValidPortHandle(int handle) {
        return ports.containsKey(handle);
    }

    /**
     * A listener already present by equals is not added a second time.
     */
    public void addPinChangeListener(PinChangeValueListener pinChangeListener) {
        if(!pinChangeListeners.contains(pinChangeListener)) {
            pinChangeListeners.add(pinChangeListener);
        }
    }
    
    void addPortChangeListener(PortChangeValueListener portChangeListener) {
        if(!portChangeListeners.contains(portChangeListener)) {
            portChangeListeners.add(portChangeListener);
        }
    }
    
    /**
     * Listeners are called in registration order on the calling thread.
     */
    void notifyPinValueChanged(int handle, boolean newValue) {
        for(PinChangeValueListener pinChangeListener : pinChangeListeners) {
            pinChangeListener.pinValueChanged(handle, newValue);
        }
    }

    void notifyPortValueChanged(int handle, int newValue) {
        for(PortChangeValueListener portChangeListener : portChangeListeners) {
            portChangeListener.portValueChanged(handle, newValue);
        }
    }

    void notifyPinOutputModeChanged(int handle, boolean newOutputMode) {
        for(PinChangeValueListener pinChangeListener : pinChangeListeners) {
            pinChangeListener.pinOutputModeChanged(handle, newOutputMode);
        }
    }

    void notifyPinTriggerChanged(int handle, int newTrigger) {
        for(PinChangeValueListener pinChangeListener : pinChangeListeners) {
            pinChangeListener.pinTriggerChanged(handle, newTrigger);
        }
    }

    void notifyPinDirectionChanged(int handle, int newDirection) {
        for(PinChangeValueListener pinChangeListener : pinChangeListeners) {
            pinChangeListener.pinDirectionChanged(handle, newDirection);
        }
    }

    void notifyPortOutputModeChanged(int handle, boolean newOutputMode) {
        for(PortChangeValueListener portChangeListener : portChangeListeners) {
            portChangeListener.portOutputModeChanged(handle, newOutputMode);
        }
    }

    void notifyPortDirectionChanged(int handle, int newDirection) {
        for(PortChangeValueListener portChangeListener : portChangeListeners) {
            portChangeListener.portDirectionChanged(handle, newDirection);
        }
    }

    /**
     * Gets first appears pin in suitable port or other predefined conditions.
     * A value of -1 matches any port or pin number.
     */
    public Pin getPinByPortPinNumbers(int port_number, int pin_number) {
        // Negative numbers other than the -1 wildcard can match nothing, so null is returned at
        // once.
        if (-1 != port_number && port_number < 0) {
            return null;
        }
        if (-1 != pin_number && pin_number < 0) {
            return null;
        }
        
        // With a wildcard, the first match in the map's iteration order wins: (-1, 3) returns some
        // pin numbered 3 on any port, and (-1, -1) returns any pin, or null when there are none.
        for (Pin currentPin : pins.values()) {
            if(
                    (-1 != port_number && currentPin.getPortNumber() != port_number) ||
                    (-1 != pin_number && currentPin.getPinNumber() != pin_number)
              ) {
                continue;
            }
            else {return currentPin;}
        }
        
        return null;
    }
    
    /**
     * Run this after pins, ports and the description maps are in place, because each pin and port
     * keeps a reference to the current maps. pin.start schedules a repeating timer only for pins
     * whose trigger is a level trigger.
     */
    public void start() {
        for(Pin pin : pins.values()) {
            pin.setDirections(directions);
            pin.setTriggers(triggers);
            pin.start();
        }
        
        for(Port port : ports.values()) {
            port.setDirections(directions);
        }
    }

    /**
     * Only pins are stopped, because ports have no timers.
     */
    public void stop() {
        for(Pin pin : pins.values()) {
            pin.stop();
        }
    }
    
}
