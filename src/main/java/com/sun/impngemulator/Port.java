/*
 * Models a GPIO port as an ordered group of pins whose boolean values form the bits of one
 * integer, with the pin at index i holding bit i. The pins are either given directly to the
 * constructor or resolved from PinFromPort entries by initPinSet on first use. Opening the port
 * opens its pins and makes them take the port's direction and output mode. Closing restores the
 * initial settings. IMlet writes go into the pins bit by bit and are then reported to port
 * listeners. Emulator writes also fire the pins' edge triggers and the bridge's port notification.
 */
package com.sun.impngemulator;

import com.sun.kvem.util.ToolkitResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class serves as a data container for GPIO port.
 */
public class Port implements Handled {

    /** The port handle value in the list of ports. */
    private int handle = 0;

    /** The port ID value for more subtle identification. */
    private int id = GpioBridge.UNDEFINED_ID;

    private String name;

    /** The port access direction. */
    private int direction;

    /** Stores inital direction value when setting up emulator. */
    private int initDirection;

    /**
     * Derived from direction by setIntDirection or setDirection and changeable by setOutputMode;
     * setIntValueFromIMlet accepts values only while it is true.
     */
    private boolean isOutputMode = false;

    /** Stores inital output mode value when setting up emulator. */
    private boolean initIsOutputMode = false;

    /**
     * This is the port's own flag; getOpen also takes the member pins into account.
     */
    private boolean isOpen = false;

    /**
     * True only for ports built through the pin-list constructor.
     */
    private boolean wasAdded = false;

    /** All directions gathered from properties file. */
    private HashMap<Integer,String> directions = new HashMap<Integer,String>();

    /** The list of requested pins. */
    private ArrayList<PinFromPort> pins = new ArrayList<PinFromPort>();

    /** The set of requested and available pins. */
    private Pin[] pinsSet;

    /**
     * The list must hold at least one pin, because the direction is read from pinsSet[0] and an
     * empty list throws there. Every pin gets this port as its parent, and since pinsSet is
     * already filled, initPinSet never runs for such a port.
     */
    Port(ArrayList<Pin> pinSet) {
        this.pinsSet = pinSet.toArray(new Pin[0]);
        this.direction = this.pinsSet[0].getDirection();
        this.wasAdded = true;
        this.isOutputMode = (direction == Pin.JAVACALL_GPIO_OUTPUT_MODE) ||
                            (direction == Pin.JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT);
        for (Pin pin: pinsSet) pin.setParentPort(this);
    }

    /**
     * Does nothing while the pins are still unresolved or the set is empty.
     */
    void setParentForPins(Port port) {
        if ((this.pinsSet != null) && (this.pinsSet.length > 0)) {
            for (Pin pin: pinsSet) {
                pin.setParentPort(port);
            }
        }
    }

    /**
     * Member pins are opened or closed along with the port, so closing resets each pin to its
     * initial value, trigger and direction before the port restores its own direction and output
     * mode.
     */
    void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
        if ((pinsSet != null) && (pinsSet.length > 0)) {
            for (Pin pin: pinsSet) pin.setOpen(isOpen);
        }
        if (!isOpen) {
            this.direction = this.initDirection;
            this.isOutputMode = this.initIsOutputMode;
        }
    }

    /**
     * The port counts as open, and so busy for the open calls, if it or any member pin is open.
     */
    boolean getOpen() {
        boolean result = this.isOpen;
        // Pins are checked only when the port's own flag is clear, and the first open pin settles
        // the answer.
        if ((!this.isOpen) && (pinsSet != null) && (pinsSet.length > 0)) {
            for (Pin pin: pinsSet) {
                if (pin.getOpen()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True only while the port itself is open, by id, by name or from pins; its member pins then
     * defer their direction and output mode to it.
     */
    boolean isOpenItself() {
        return this.isOpen;
    }

    /**
     * Used for configured ports; pinsSet stays null until initPinSet runs on first access.
     */
    public Port() {
    }

    public int getHandle() {
        return handle;
    }

    boolean isWasAdded() {
        return wasAdded;
    }

    void setHandle(int handle) {
        this.handle = handle;
    }

    public void addPin(PinFromPort pin) {
        pins.add(pin);
    }

    Pin[] getPins() {
        if (pinsSet == null) initPinSet();

        return pinsSet;
    }

    /**
     * Pin does not override equals, so this matches only the very same Pin object.
     */
    boolean containsPin(Pin pin) {
        if (pinsSet == null) initPinSet();

        for(Pin currentPin : pinsSet) {
            if(currentPin.equals(pin)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a decimal integer.
     */
    public void setId(String value) {
        setIntId(Integer.parseInt(value));
    }

    void setIntId(int value) {
        this.id = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    int getId() {
        return this.id;
    }

    /**
     * An undefined id shows as an empty string rather than as the marker number.
     */
    public String getIdDscr() {
        return (this.id == GpioBridge.UNDEFINED_ID) ? "" : (new Integer(this.id)).toString();
    }

    public String getName() {
        return this.name;
    }

    /**
     * Used during setup: the parsed direction and its output mode become the values that
     * setOpen(false) restores.
     */
    public void setDirection(String value) {
        setIntDirection(Integer.parseInt(value));
        this.initDirection = this.direction;

        // set default output mode according to the direction value
        this.isOutputMode =  (this.direction == Pin.JAVACALL_GPIO_OUTPUT_MODE) ||
                             (this.direction == Pin.JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT);
        this.initIsOutputMode = this.isOutputMode;
    }

    /**
     * Output mode is on only for OUTPUT and BOTH_MODE_INIT_OUTPUT, so direction 2 (both, initially
     * input) gives false.
     */
    void setIntDirection(int direction) {
        this.direction = direction;
        this.isOutputMode =  (direction == Pin.JAVACALL_GPIO_OUTPUT_MODE) ||
                             (direction == Pin.JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT);
    }

    int getDirection() {
        return this.direction;
    }

    /**
     * All-ones mask over the pin count: three pins give (1 << 3) - 1 = 7, and no pins give 0. Java
     * takes the shift count modulo 32, so the mask holds only for up to 31 pins.
     */
    public int getMaxValue() {
        if(pinsSet == null) {
            initPinSet();
        }

        return (1 << pinsSet.length) - 1;
    }

    /**
     * The pin at index 0 supplies the lowest bit: pins valued true, false, true give 1 | 4 = 5.
     */
    public int getValue() {
        if(this.pinsSet == null) {
            initPinSet();
        }
        int result = 0;
        int power = 1;
        for(Pin currentPin : pinsSet) {
            if(currentPin.getValue()) result = result | power;
            power = power << 1;
        }
        return result;
    }

    /**
     * A pin keeps its bit only if it is in output mode, either itself or through an open parent
     * port. Each pin also notifies pin listeners and the listeners of every port containing it.
     */
    private void setIntValue(int value) {
        if(this.pinsSet == null) {
            initPinSet();
        }
        int power = 1;        
        for (Pin currentPin : pinsSet) {
            currentPin.setBoolValueFromIMlet((value & power) != 0);
            power = (power << 1);
        }
    }

    /**
     * With three pins, 8 is silently ignored, while 5 sets pins 0 and 2 and clears pin 1. Port
     * listeners are told the requested value after the pins are written, even if some pins ignored
     * their bits.
     */
    void setIntValueFromIMlet(int value) {        
        if (isOutputMode && (value <= getMaxValue())) {
            setIntValue(value);
            GpioBridge.INSTANCE.getPinsPorts().notifyPortValueChanged(handle, value);
        }
    }

    /**
     * Output mode is not checked here, only the mask bound.
     */
    void setIntValueFromEmulator(int value) {

        if(value > getMaxValue()) {
            return;
        }

        // The old value is read before the pins change, so only a real change reaches the bridge
        // and the port listeners.
        int oldValue = getValue();

        if(this.pinsSet == null) {
            initPinSet();
        }

        // Each pin's listeners are told its value, as after a pin toggle.
        int power = 1;
        // Each pin fires its own edge-trigger notification and updates the listeners of the ports
        // containing it. Pin listeners are told every bit, even ones that did not change.
        for(Pin currentPin : pinsSet) {
            currentPin.setBoolValueFromEmulator((value & power) != 0);
            GpioBridge.INSTANCE.getPinsPorts()
                    .notifyPinValueChanged(currentPin.getHandle(), (value & power) != 0);
            power = (power << 1);
        }
        if (oldValue != value) {
            GpioBridge.portChangedValueFromEmulator(handle, value);
            GpioBridge.INSTANCE.getPinsPorts().notifyPortValueChanged(handle, value);
        }
    }

    /**
     * Map key made of pin and port numbers, so that pins can be looked up by both; equal pairs
     * give equal hashes.
     */
    private class PinKey {
        private int pin_number;
        private int port_number;

        public PinKey(int pin_number, int port_number){
            this.pin_number = pin_number;
            this.port_number = port_number;
        }

        public int hashCode() {
            return Arrays.hashCode(new int[] {pin_number, port_number});
        }

        public boolean equals(Object obj) {
            if(obj instanceof PinKey) {
                PinKey another = (PinKey) obj;
                return (pin_number == another.pin_number) && 
                        (port_number == another.port_number);
            }
            return false;
        }
    }

    /**
     * Sorts the configured entries by order, then keeps only those that match a holder pin by pin
     * and port number, so a pin's bit position is its rank among the matched entries. For example,
     * orders 2, 0, 1 naming pins B, A, C give A bit 0, C bit 1 and B bit 2. The sort is stable, so
     * equal orders keep their insertion order. Pins added to the holder after this runs are not
     * picked up.
     */
    private void initPinSet() {
        PinFromPort[] pinsFromPort = pins.toArray(new PinFromPort[0]);
        Arrays.sort(pinsFromPort);
        Pin[] pins = GpioBridge.INSTANCE.pinsPorts.getPins();

        // If two holder pins share both numbers, the later one in the array replaces the earlier.
        HashMap<PinKey,Pin> pinsMap = new HashMap<PinKey,Pin>(pins.length);
        for (Pin currentPin: pins) {
            pinsMap.put(new PinKey(currentPin.getPinNumber(), currentPin.getPortNumber()), currentPin);
        }
        ArrayList<Pin> pinLinkList = new ArrayList<Pin>(pinsFromPort.length);
        for(PinFromPort pinFromPort : pinsFromPort) {
            Pin currentPin = pinsMap.get(new PinKey(pinFromPort.getPin_number(), pinFromPort.getPort_number()));
            if (currentPin != null) {
                pinLinkList.add(currentPin);
                currentPin.setParentPort(this);
            }
        }
        this.pinsSet = pinLinkList.toArray(new Pin[0]);
    }

    public boolean getIsOutputMode() {
        return isOutputMode;
    }

    /**
     * Output needs OUTPUT or a BOTH mode, and input needs INPUT or a BOTH mode. For example,
     * direction 0 rejects true and returns false, leaving the mode as it was. No listener is
     * notified here.
     */
    boolean setOutputMode(boolean value) {
        if(value && ((direction == Pin.JAVACALL_GPIO_OUTPUT_MODE)
                || (direction == Pin.JAVACALL_GPIO_BOTH_MODE_INIT_INPUT)
                || (direction == Pin.JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT))) {
            isOutputMode = true;
            return true;
        }
        
        if(!value && ((direction == Pin.JAVACALL_GPIO_INPUT_MODE)
                || (direction == Pin.JAVACALL_GPIO_BOTH_MODE_INIT_INPUT)
                || (direction == Pin.JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT))) {
            isOutputMode = false;
            return true;
        }
        
        return false;
    }

    void setDirections(HashMap<Integer,String> directions) {
        this.directions = directions;
    }

    /** Returns the correct Direction description depending on directions list. */
    public String getDirectionDscr() {
        // An unknown direction, or any direction before setDirections has been called, falls back
        // to the wrong-value resource key.
        String key = this.directions.get(getDirection());
        return ToolkitResources.getString(key != null ? key 
                        : "IMP-NG.TAB_GPIO.DIRECTION.WRONG_VALUE");
    }
}
