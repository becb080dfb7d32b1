package com.sun.impngemulator;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;

/**
 * This class is just simple implementation of SlaveIdentifier interface used
 * for communicating between device server part and client imlet's bridge part.
 */
public class SlaveIdentifierImpl implements SlaveIdentifier {

    /**
     * Set only in the constructor, with no setters, so each instance keeps the values it was built
     * with.
     */
    private int id;
    private String name;
    private int busNumber;
    private int address;

    public SlaveIdentifierImpl(int id, String name, int busNumber, int address) {
        this.id = id;
        this.name = name;
        this.busNumber = busNumber;
        this.address = address;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBusNumber() {
        return busNumber;
    }

    public int getAddress() {
        return address;
    }
}
