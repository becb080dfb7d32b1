/*
 * Collects pins and ports in insertion order before a holder exists, then hands them all to the
 * holder, which assigns their handles.
 */
package com.sun.impngemulator;

import java.util.ArrayList;

public class PinsPorts {
    
    private ArrayList<Pin> pins = new ArrayList<Pin>();
    private ArrayList<Port> ports = new ArrayList<Port>();

    private PinsPortsHolder pinsPortsHolder;

    public void setPinsPortsHolder(PinsPortsHolder pinsPortsHolder) {
        // Pins are added before ports, so in an empty holder the pins take the lowest handles.
        for (Pin pin : pins) {
            pinsPortsHolder.addPin(pin);
        }
        for (Port port : ports) {
            pinsPortsHolder.addPort(port);
        }
        this.pinsPortsHolder = pinsPortsHolder;
    }

    public void addPin(Pin pin) {
        pins.add(pin);
    }

    public void addPort(Port port) {
        ports.add(port);
    }
}
