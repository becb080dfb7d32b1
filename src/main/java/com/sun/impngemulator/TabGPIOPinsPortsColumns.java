/*
 * Collects pin and port column descriptors and the direction and trigger code-to-text maps, and
 * setPinsPortsHolder hands them all to a holder. Columns reach the holder only when that method
 * runs, so every add call must come first.
 */
package com.sun.impngemulator;

import java.util.ArrayList;
import java.util.HashMap;

public class TabGPIOPinsPortsColumns {
    private ArrayList<Column> pinColumns = new ArrayList<Column>();
    private ArrayList<Column> portColumns = new ArrayList<Column>();
    private HashMap<Integer,String> directions = new HashMap<Integer, String>();
    private HashMap<Integer,String> triggers = new HashMap<Integer, String>();

    public TabGPIOPinsPortsColumns() {
    }

    public void setPinsPortsHolder(PinsPortsHolder pinsPorts) {
        for (Column col : pinColumns) {
            pinsPorts.addPinColumn(col);
        }
        for (Column col : portColumns) {
            pinsPorts.addPortColumn(col);
        }
        pinsPorts.setDirections(directions);
        pinsPorts.setTriggers(triggers);
    }

    
    public void addPinColumn(Column column) {
        pinColumns.add(column);
    }

    public void addPortColumn(Column column) {
        portColumns.add(column);
    }

    /**
     * Keyed by code, so a second entry with the same code replaces the first; triggers behave the
     * same way.
     */
    public void addDirection(CodeDescr direction) {
        directions.put(direction.getCode(), direction.getDescr());
    }
    
    public void addTrigger(CodeDescr trigger) {
        triggers.put(trigger.getCode(), trigger.getDescr());
    }
}
