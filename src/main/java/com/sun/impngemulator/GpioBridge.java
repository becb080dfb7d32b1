/*
 * Connects the emulated device's GPIO pins and ports to callers that use integer handles, and
 * reports value changes back to them. Every static method works through INSTANCE and its
 * PinsPortsHolder, so a bridge must be constructed and setPinsPortsHolder called before anything
 * else. Opening by id, name or port and pin numbers marks the match open and returns its handle,
 * BUSY if it is already open, or INVALID_HANDLE if nothing matches. Emulator value changes for
 * handles registered through the start methods become int-array messages on a bounded queue, which
 * pollNextMessage drains. Open and close methods synchronize on the class, so they never
 * interleave.
 */
package com.sun.impngemulator;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class GpioBridge {

    /**
     * Each constructor overwrites this, so the most recently built bridge serves all static calls;
     * before any is built they fail with a NullPointerException.
     */
    public static GpioBridge INSTANCE;

    /**
     * Holds the pins and ports and sends listener notifications; it stays null until
     * setPinsPortsHolder is called.
     */
    PinsPortsHolder pinsPorts;

    /**
     * Returned when no pin or port matches or the arguments are rejected; getPortPlatformIdByPin
     * also returns it for an unknown handle.
     */
    public static final int INVALID_HANDLE = 0;

    public static final int INVALID_ID = -1;

    /**
     * Returned when the matching pin or port is already open; it has the same value as INVALID_ID
     * and UNDEFINED_ID.
     */
    public static final int BUSY = -1;

    static final int UNDEFINED_ID = -1;

    static final int DEFAULT = -1;

    static final int DIR_INPUT_ONLY = 0;

    static final int DIR_OUTPUT_ONLY = 1;

    static final int DIR_BOTH_INIT_INPUT = 2;

    static final int DIR_BOTH_INIT_OUTPUT = 3;

    /**
     * Messages are either {event} or {event, handle, value}; with room for 100, put blocks the
     * emulator-side caller until pollNextMessage frees space.
     */
    private ArrayBlockingQueue<int[]> queue = new ArrayBlockingQueue<int[]>(100);
    /**
     * Keyed by handle; concurrent maps because the start, stop and changed methods are not
     * synchronized and may run on different threads.
     */
    private ConcurrentHashMap<Integer, Pin> pinsNotificators = new ConcurrentHashMap<Integer, Pin>();
    private ConcurrentHashMap<Integer, Port> portsNotificators = new ConcurrentHashMap<Integer, Port>();

    /**
     * Event codes are stored at index 0 of each queued message.
     */
    private static final int EVENT_GPIO_STOP_NOTIFICATIONS = 0;
    private static final int EVENT_GPIO_PIN_VALUE_CHANGED = 1;
    private static final int EVENT_GPIO_PORT_VALUE_CHANGED = 2;

    public GpioBridge() {
        INSTANCE = this;
    }

    /**
     * Writes through INSTANCE rather than this, so the holder reaches the static methods even when
     * called on an older bridge.
     */
    public void setPinsPortsHolder(PinsPortsHolder pinsPorts) {
        INSTANCE.pinsPorts = pinsPorts;
    }

    public PinsPortsHolder getPinsPorts() {
        return pinsPorts;
    }

    public static boolean isValidPinHandle(int handle){        
        return INSTANCE.pinsPorts.isValidPinHandle(handle);
    }

    public static boolean isValidPortHandle(int handle){        
        return INSTANCE.pinsPorts.isValidPortHandle(handle);
    }

    /**
     * Negative ids are rejected first, so pins whose id is UNDEFINED_ID (-1) can never be opened
     * by id; the first pin with a matching id decides the result.
     */
    public static synchronized int getPinHandleById(int id) {
        if (id < 0){
            return INVALID_HANDLE;
        }
        for (Pin pin : INSTANCE.pinsPorts.getPins()) {
            if (pin.getId() == id){
                if (!pin.getOpen()){
                    pin.setOpen(true);
                    return pin.getHandle();
                }
                return BUSY;
            }
        }
        return INVALID_HANDLE;
    }

    public static synchronized int getPortHandleById(int id) {
        if (id < 0){
            return INVALID_HANDLE;
        }
        for (Port port : INSTANCE.pinsPorts.getPorts()) {
            if (port.getId() == id){
                if (!port.getOpen()){
                    port.setOpen(true);
                    // Opening a port, by id or name, makes it the parent of its pins. portClose
                    // clears this before marking the port closed.
                    port.setParentForPins(port);
                    return port.getHandle();
                }
                return BUSY;
            }
        }
        return INVALID_HANDLE;
    }

    /**
     * Returns UNDEFINED_ID when the handle does not resolve to a pin.
     */
    public static int getPinId(int handle) {
        int result = UNDEFINED_ID;     
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin != null){
            result = pin.getId();
        }
        return result;
    }
    
    public static int getPortId(int handle) {
        int result = UNDEFINED_ID;     
        Port port = INSTANCE.pinsPorts.getPort(handle);
        if (port != null){
            result = port.getId();
        }
        return result;
    }

    /**
     * The bytes are decoded as UTF-8 and compared ignoring case, so "led1" matches a pin named
     * "LED1"; the search stops at the first match even when that pin is busy.
     */
    public static synchronized int pinHandleByName(byte[] bytes) {
        int result = INVALID_HANDLE;        
        Pin pins[] = INSTANCE.pinsPorts.getPins();
        String name = new String(bytes, Charset.forName("UTF8"));
        for(Pin pin: pins){
            if (name.equalsIgnoreCase(pin.getName())){
                if (!pin.getOpen()){
                    pin.setOpen(true);
                    result = pin.getHandle();
                }else{
                    result = BUSY;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Same matching as pinHandleByName; opening a port this way also makes it the parent of its
     * pins.
     */
    public static synchronized int portHandleByName(byte[] bytes) {
        int result = INVALID_HANDLE;        
        Port ports[] = INSTANCE.pinsPorts.getPorts();
        String name = new String(bytes, Charset.forName("UTF8"));
        for(Port port: ports){
            if (name.equalsIgnoreCase(port.getName())){
                if (!port.getOpen()){
                    port.setOpen(true);
                    port.setParentForPins(port);
                    result = port.getHandle();
                }else{
                    result = BUSY;
                }
                break;
            }
        }
        return result;
    }

    public static String getPinName(int handle) {
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin == null){
            return null;
        }
        return pin.getName();
    }

    public static String getPortName(int handle) {
        Port port = INSTANCE.pinsPorts.getPort(handle);
        if (port == null){
            return null;
        }
        return port.getName();
    }

    /**
     * Returns 0 for an unknown handle.
     */
    public static int getPortMaxValue(int handle) {
        Port port = INSTANCE.pinsPorts.getPort(handle);
        if (port == null){
            return 0;
        }
        return port.getMaxValue();
    }

    /**
     * An unknown handle reads as false, the same as a low pin.
     */
    public static boolean getPinValue(int handle) {
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin == null){
            return false;
        }
        return pin.getValue();
    }

    /**
     * Unknown handles are ignored without any error.
     */
    public static void setPinValue(int handle, boolean value) {
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin != null){
            pin.setBoolValueFromIMlet(value);
        }
    }

    public static int getPortValue(int handle) {
        Port port = INSTANCE.pinsPorts.getPort(handle);
        if (port == null){
            return 0;
        }
        return port.getValue();
    }

    public static void setPortValue(int handle, int value) {
        Port port = INSTANCE.pinsPorts.getPort(handle);
        // Values above the port's maximum are dropped silently: with a maximum of 15, writing 16
        // changes nothing.
        if (port != null && port.getMaxValue() >= value){
            port.setIntValueFromIMlet(value);
        }
    }

    /**
     * setOutputMode reports whether the pin accepted the mode, and listeners hear of it only when
     * the mode was accepted and actually differs, so repeating the same mode sends nothing.
     */
    public static boolean setPinOutputMode(int handle, boolean outputMode) {
        boolean result = false;        
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin != null){
            boolean oldOutputMode = pin.getIsOutputMode();
            result = pin.setOutputMode(outputMode);
            if (result && (oldOutputMode != outputMode)){
                INSTANCE.pinsPorts.notifyPinOutputModeChanged(pin.getHandle(), outputMode);
            }
        }
        return result;
    }

    public static boolean getPinOutputMode(int handle) {
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin == null){
            return false;
        }
        return pin.getIsOutputMode();
    }

    /**
     * Like setPinOutputMode, the port's listeners are told only when the mode was accepted and
     * differs from the previous one.
     */
    public static boolean setPortOutputMode(int handle, boolean outputMode) {
        boolean result = false;        
        Port port = INSTANCE.pinsPorts.getPort(handle);
        if (port != null){
            boolean oldOutputMode = port.getIsOutputMode();
            result = port.setOutputMode(outputMode);
            if (result && (oldOutputMode != outputMode)){
                INSTANCE.pinsPorts.notifyPortOutputModeChanged(port.getHandle(), outputMode);
                // The member pins report the port's mode, so their listeners are told too.
                for (Pin pin : port.getPins()) {
                    INSTANCE.pinsPorts.notifyPinOutputModeChanged(pin.getHandle(), outputMode);
                }
            }
        }
        return result;
    }

    public static boolean getPortOutputMode(int handle) {
        Port port = INSTANCE.pinsPorts.getPort(handle);
        if (port == null){
            return false;
        }
        return port.getIsOutputMode();
    }

    /**
     * Registration happens only when the handle resolves; registering the same handle twice keeps
     * a single entry.
     */
    public static void startPinNotifications(int pinHandle) {
        Pin pin = INSTANCE.pinsPorts.getPin(pinHandle);
        if (pin != null) {
            INSTANCE.pinsNotificators.put(pinHandle, pin);
        }
    }

    /**
     * The stop event is queued only when this removal leaves both registration maps empty; an
     * unregistered handle queues nothing. An interrupt while the queue is full drops the event.
     */
    public static void stopPinNotifications(int pinHandle) {
        if (INSTANCE.pinsNotificators.containsKey(pinHandle)) {
            INSTANCE.pinsNotificators.remove(pinHandle);
            if (INSTANCE.pinsNotificators.isEmpty() && INSTANCE.portsNotificators.isEmpty()) {
                try {
                    INSTANCE.queue.put(new int[]{EVENT_GPIO_STOP_NOTIFICATIONS});
                } catch (InterruptedException ex) {
                }
            }
        }
    }
    
    public static void startPortNotifications(int portHandle) {
        Port port = INSTANCE.pinsPorts.getPort(portHandle);
        if (port != null) {
            INSTANCE.portsNotificators.put(portHandle, port);
        }
    }

    public static void stopPortNotifications(int portHandle) {
        if (INSTANCE.portsNotificators.containsKey(portHandle)) {
            INSTANCE.portsNotificators.remove(portHandle);
            if (INSTANCE.pinsNotificators.isEmpty() && INSTANCE.portsNotificators.isEmpty()) {
                try {
                    INSTANCE.queue.put(new int[]{EVENT_GPIO_STOP_NOTIFICATIONS});
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Messages are queued only for registered handles, with true encoded as 1 and false as 0.
     */
    public static void pinChangedValueFromEmulator(int pinHandle, boolean value){
        if (INSTANCE.pinsNotificators.containsKey(pinHandle)){
            try {
                INSTANCE.queue.put(new int[]{EVENT_GPIO_PIN_VALUE_CHANGED, pinHandle, value ? 1 : 0});
            } catch (InterruptedException ex) {
            }       
        }
    }

    /**
     * Like the pin case, but carries the full integer port value.
     */
    public static void portChangedValueFromEmulator(int portHandle, int value){
        if (INSTANCE.portsNotificators.containsKey(portHandle)){
            try {
                INSTANCE.queue.put(new int[]{EVENT_GPIO_PORT_VALUE_CHANGED, portHandle, value});
            } catch (InterruptedException ex) {
            }       
        }
    }    

    /**
     * Blocks until a message arrives; if interrupted it returns an empty array, so callers must
     * check the length before reading the event code.
     */
    public static int[] pollNextMessage() {
        try {
            return INSTANCE.queue.take();
        } catch (InterruptedException ex) {
            return new int[0];
        }    
    }    

    /**
     * The pin is found by port and pin numbers and marked open before its trigger, direction and
     * initial value are applied.
     */
    public static synchronized int pinOpenWithParams(int portNumber, int pinNumber, int direction, int pull, int trigger, boolean initialValue){
        Pin pin = INSTANCE.pinsPorts.getPinByPortPinNumbers(portNumber, pinNumber);
        if (pin == null){
            return INVALID_HANDLE;
        }
        if (pin.getOpen()){
            return BUSY;
        }
        pin.setOpen(true);
        
        // Each setting is compared before and after, so listeners hear only about values that
        // actually changed.
        int oldValue = pin.getTrigger();
        pin.setIntTrigger(trigger);
        int newValue = pin.getTrigger();
        if (oldValue != newValue){
            INSTANCE.pinsPorts.notifyPinTriggerChanged(pin.getHandle(), newValue);        
        }
        
        oldValue = pin.getDirection();
        boolean oldOutputMode = pin.getIsOutputMode();
        pin.setIntDirection(direction);
        newValue = pin.getDirection();
        if (oldValue != newValue){
            INSTANCE.pinsPorts.notifyPinDirectionChanged(pin.getHandle(), newValue);        
        }
        // Changing the direction can change the output mode, so that is compared on its own.
        if (oldOutputMode != pin.getIsOutputMode()){
            INSTANCE.pinsPorts.notifyPinOutputModeChanged(pin.getHandle(), pin.getIsOutputMode());
        }

        pin.setBoolValueFromIMlet(initialValue);

        return pin.getHandle();
    }
    
    // pinsData holds groups of 4 values per pin: port number, pin number, (unused), trigger
    public static synchronized int portOpenWithPins(
            int[] pinsData, int direction, int initialValues){
        // Each pin takes four ints: length 8 opens two pins, while length 6 or 0 is rejected.
        if (pinsData == null || pinsData.length < 4 || pinsData.length % 4 != 0){
            return INVALID_HANDLE;
        }
        // Every pin is found and checked before any is changed, so a failure leaves them all as
        // they were.
        for (int ind = 0; ind < pinsData.length; ind += 4){
            Pin pin = INSTANCE.pinsPorts.getPinByPortPinNumbers(pinsData[ind], pinsData[ind + 1]);
            if (pin == null){
                return INVALID_HANDLE;
            }
            if (pin.getOpen()){
                return BUSY;
            }
        }
        // Bit n of initialValues gives pin n's initial value: with two pins and initialValues 2
        // (binary 10), ind/4 gives 0 then 1, so pin 0 starts false and pin 1 true.
        int initValueBit = 0x01;
        ArrayList<Pin> pins = new ArrayList<>();
        for (int ind = 0; ind < pinsData.length; ind += 4){
            int portNumber = pinsData[ind];
            int pinNumber = pinsData[ind + 1];
            int trigger = pinsData[ind + 3];
            Pin pin = INSTANCE.pinsPorts.getPinByPortPinNumbers(portNumber, pinNumber);
            if (pin == null){
                return INVALID_HANDLE;
            }
            if (pin.getOpen()){
                return BUSY;
            }
            pin.setIntTrigger(trigger);
            pin.setIntDirection(direction);
            pin.setBoolValueFromIMlet((initialValues & (initValueBit << (ind / 4))) != 0);
            pins.add(pin);
        }
        
        // The port is created from the collected pins, opened and added to the holder before its
        // direction is set; listeners are told the direction without checking whether it changed.
        Port port = new Port(pins);
        port.setOpen(true);
        INSTANCE.pinsPorts.addPort(port);
        port.setIntDirection(direction);
        INSTANCE.pinsPorts.notifyPortDirectionChanged(port.getHandle(), direction);

        return port.getHandle();
    }
  
    /**
     * Restores the pin's initial state and tells the listeners what changed. Unknown handles are
     * ignored.
     */
    public static synchronized void pinClose(int handle) {
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin == null) {
            return;
        }
        // The state is captured before closing, so only the differences caused by setOpen(false)
        // are reported.
        int[] oldState = getPinState(pin);
        pin.setOpen(false);
        notifyPinStateChanged(pin, oldState);
    }

    public static synchronized void portClose(int handle) {
        Port port = INSTANCE.pinsPorts.getPort(handle);
        if (port == null) {
            return;
        }
        // Pin states are captured before the parent link is cleared and the port closed, because
        // either step can change what the pins report.
        Pin[] pins = port.getPins();
        int[][] oldStates = new int[pins.length][];
        for (int ind = 0; ind < pins.length; ind++) {
            oldStates[ind] = getPinState(pins[ind]);
        }
        int oldValue = port.getValue();
        int oldDirection = port.getDirection();
        boolean oldOutputMode = port.getIsOutputMode();
        port.setParentForPins(null);
        port.setOpen(false);
        // Ports flagged by isWasAdded are removed from the holder; the handle is still used for
        // the notifications below, and the values are read from the port object itself.
        if (port.isWasAdded()){
            INSTANCE.pinsPorts.removePort(handle);
        }
        for (int ind = 0; ind < pins.length; ind++) {
            notifyPinStateChanged(pins[ind], oldStates[ind]);
        }
        if (oldValue != port.getValue()){
            INSTANCE.pinsPorts.notifyPortValueChanged(handle, port.getValue());
        }
        if (oldDirection != port.getDirection()){
            INSTANCE.pinsPorts.notifyPortDirectionChanged(handle, port.getDirection());
        }
        if (oldOutputMode != port.getIsOutputMode()){
            INSTANCE.pinsPorts.notifyPortOutputModeChanged(handle, port.getIsOutputMode());
        }
    }

    /**
     * The pin's value, trigger, direction and output mode, booleans as 1 or 0.
     */
    private static int[] getPinState(Pin pin) {
        // notifyPinStateChanged compares the arrays by index, so both must keep this order.
        return new int[] {pin.getValue() ? 1 : 0, pin.getTrigger(), pin.getDirection(),
                pin.getIsOutputMode() ? 1 : 0};
    }

    /**
     * Tells the holder's listeners each part of the pin's state that differs from the old one.
     */
    private static void notifyPinStateChanged(Pin pin, int[] oldState) {
        int[] state = getPinState(pin);
        if (state[0] != oldState[0]){
            INSTANCE.pinsPorts.notifyPinValueChanged(pin.getHandle(), pin.getValue());
        }
        if (state[1] != oldState[1]){
            INSTANCE.pinsPorts.notifyPinTriggerChanged(pin.getHandle(), state[1]);
        }
        if (state[2] != oldState[2]){
            INSTANCE.pinsPorts.notifyPinDirectionChanged(pin.getHandle(), state[2]);
        }
        if (state[3] != oldState[3]){
            INSTANCE.pinsPorts.notifyPinOutputModeChanged(pin.getHandle(), pin.getIsOutputMode());
        }
    }
    
    /**
     * Returns INVALID_HANDLE (0) when the handle does not resolve to a pin.
     */
    public static int getPortPlatformIdByPin(int handle){
        Pin pin = INSTANCE.pinsPorts.getPin(handle);
        if (pin == null){
            return INVALID_HANDLE;
        }
        return pin.getPortPlatformId();
    }

    /**
     * Ids are joined with single spaces and pins with UNDEFINED_ID are skipped: ids 3, -1 and 5
     * give "3 5". The result is empty if no pin has an id.
     */
    public static String getPinList() {
        String result = "";
        for (Pin pin : INSTANCE.pinsPorts.getPins()) {
            if (pin.getId() != UNDEFINED_ID){
                if (result.length() > 0) {
                    result += " ";
                }
                result += pin.getId();
            }
        }
        return result;
    }

    /**
     * Also skips ports flagged by isWasAdded, so ports built by portOpenWithPins never appear in
     * this list.
     */
    public static String getPortList() {
        String result = "";
        for (Port port : INSTANCE.pinsPorts.getPorts()) {
            if (port.getId() != UNDEFINED_ID && !port.isWasAdded()){
                if (result.length() > 0) {
                    result += " ";
                }
                result += port.getId();
            }
        }
        return result;
    }
}
