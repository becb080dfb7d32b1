package com.sun.impngemulator;

import com.sun.kvem.util.ToolkitResources;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class serves as a data container for a GPIO pin.
 */
public class Pin implements Comparable<Pin>, Handled {

    public static final int JAVACALL_GPIO_INPUT_MODE = 0x00000000;

    public static final int JAVACALL_GPIO_OUTPUT_MODE = 0x00000001;

    public static final int JAVACALL_GPIO_BOTH_MODE_INIT_INPUT = 0x00000002;

    public static final int JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT = 0x00000003;

    public static final int JAVACALL_TRIGGER_NONE = 0x00000000;

    public static final int JAVACALL_TRIGGER_FALLING_EDGE = 0x00000001;

    public static final int JAVACALL_TRIGGER_RISING_EDGE = 0x00000002;

    public static final int JAVACALL_TRIGGER_BOTH_EDGES = 0x00000003;

    static final int JAVACALL_TRIGGER_HIGH_LEVEL = 0x00000004;

    static final int JAVACALL_TRIGGER_LOW_LEVEL = 0x00000005;

    static final int JAVACALL_TRIGGER_BOTH_LEVELS = 0x00000006;
    
    /** UI period to send notifications for level trigger values. */
    static final long TRIGGER_PERIOD = 1000L;

    private int pin_number;

    private int port_number;
    
    private int trigger = 0;

    private int initTrigger = 0;
    
    /** Defines the relation parameters between port and pin. */
    private int direction;

    /** Stores inital direction value when setting up emulator. */
    private int initDirection;

    /** The pin handle value in the list of pins. */
    private int handle = 0;

    /** The pin ID value for more subtle identification. */
    private int id = GpioBridge.UNDEFINED_ID;

    private String name;

    private boolean isOutputMode = false;

    /** Stores inital output mode value when setting up emulator. */
    private boolean initIsOutputMode = false;

    private boolean value = false;

    /** Stores inital value when setting up emulator. */
    private boolean initValue = false;

    private Port parentPort = null;

    private boolean isOpen = false;

    private Timer timer = new Timer(true);

    private LevelTriggerNotifications timerTask;

    /**
     * Opening and closing both go through here; closing restores the initial value, trigger and
     * direction captured by the string setters used when the emulator is set up. The trigger goes
     * through setIntTrigger, so the level-trigger timer follows it.
     */
    void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
        if (!this.isOpen){
            /** when pin is closed, all its data returns to default */
            value = initValue;
            setIntTrigger(initTrigger);
            direction = initDirection;
            isOutputMode = initIsOutputMode;
        }
    }

    boolean getOpen() {
        return isOpen;
    }

    public void setValue(String value) {
        // Any text other than "true" (any letter case) gives false. The result also becomes the
        // initial value that closing restores.
        this.value = value.equalsIgnoreCase("true");
        this.initValue = this.value;
    }

    public void setPin_number(String pin_number) {
        this.pin_number = Integer.parseInt(pin_number);
    }

    public void setPort_number(String port_number) {
        this.port_number = Integer.parseInt(port_number);
    }

    public int getPinNumber() {
        return pin_number;
    }

    public int getPortNumber() {
        return port_number;
    }

    public int getHandle() {
        return handle;
    }

    void setHandle(int value) {
        this.handle = value;
    }

    public void setId(String value) {
        this.id = Integer.parseInt(value);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTrigger(String value) {
        // Throws NumberFormatException on non-numeric text. The parsed trigger also becomes the
        // initial trigger that closing restores.
        this.trigger = Integer.parseInt(value);
        this.initTrigger = this.trigger;
    }


    /**
     * Returns early when the trigger is unchanged, so a running level timer is not stopped and
     * restarted. The old trigger must be stopped before starting the new one, because starting
     * overwrites timerTask.
     */
    public void setIntTrigger(int value) {
        int prevTrigger = trigger;
        if (prevTrigger == value) {
            return;
        }
        trigger = value;
        stopTriggerNotifications(prevTrigger);
        startTriggerNotifications();
    }

    int getTrigger() {
        return trigger;
    }

    /**
     * The initial values are taken after setIntDirection, so if the parent port is open they hold
     * the unchanged current direction.
     */
    public void setDirection(String value) {
        setIntDirection(Integer.parseInt(value));
        this.initDirection = this.direction;
        this.initIsOutputMode = this.isOutputMode;
    }

    void setIntDirection(int direction) {
        // While the parent port itself is open, the port owns the direction and this call does
        // nothing.
        if ((this.parentPort != null) && (this.parentPort.isOpenItself())) return;
        this.direction = direction;
        this.isOutputMode = (direction == JAVACALL_GPIO_OUTPUT_MODE)
                ||(direction == JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT);
    }

    /**
     * While the parent port itself is open, the port's direction is reported instead of the pin's
     * own.
     */
    int getDirection() {
        if ((this.parentPort != null) && (this.parentPort.isOpenItself())) {
            return this.parentPort.getDirection();
        }else{
            return this.direction;
        }
    }

    public boolean getIsOutputMode() {
        // This follows the same rule as getDirection.
        if ((this.parentPort != null) && (this.parentPort.isOpenItself())) {
            return this.parentPort.getIsOutputMode();
        }else{
            return this.isOutputMode;
        }
    }

    int getId() {
        return this.id;
    }

    public String getIdDscr() {
        // An id of -1 means no id was set and is shown as an empty string.
        return (this.id == GpioBridge.UNDEFINED_ID) ? "" : (new Integer(this.id)).toString();
    }

    public String getName() {
        return name;
    }
    
    int getPortPlatformId() {
        // The port number is ORed into the low bits, e.g. port 3 gives 0xabc3.
        return 0xabc0 | port_number;
    }
    
    void setParentPort(Port parentPort) {
        this.parentPort = parentPort;
    }

    Port getParentPort() {
        return this.parentPort;
    }

    void start() {
        startTriggerNotifications();
    }

    void stop() {
        stopTriggerNotifications(trigger);
    }

    /**
     * Values from the IMlet are ignored unless the pin is in output mode as getIsOutputMode
     * reports it. Pin listeners are told first, then every port holding this pin gets its
     * recomputed value.
     */
    synchronized void setBoolValueFromIMlet(boolean value) {
        // notify listeners about the value set by the IMlet
        if(getIsOutputMode()) {
            this.value = value;
            GpioBridge.INSTANCE.getPinsPorts()
                    .notifyPinValueChanged(this.handle, value);
            
            Port[] ports = GpioBridge.INSTANCE.getPinsPorts()
                    .getPorts();
            for (Port port : ports) {
                if (port.containsPin(this)) {
                    GpioBridge.INSTANCE.getPinsPorts()
                            .notifyPortValueChanged(port.getHandle(), 
                                                    port.getValue());
                }
            }
        }
    }

    /**
     * There is no output-mode check here. Only edge triggers fire from this method; level triggers
     * are reported by the periodic timer task.
     */
    synchronized void setBoolValueFromEmulator(boolean value) {

        boolean oldValue = getValue();

        // setting of appropriate value
        this.value = value;

        // do appropriate Trigger's notifications in accordance with the old and new values.
        switch(trigger) {
            case JAVACALL_TRIGGER_NONE:
                break;
            case JAVACALL_TRIGGER_FALLING_EDGE: {
                if(oldValue && !value) {
                    GpioBridge.pinChangedValueFromEmulator(handle, value);
                }
                break;
            }
            case JAVACALL_TRIGGER_RISING_EDGE: {
                if(!oldValue && value) {
                    GpioBridge.pinChangedValueFromEmulator(handle, value);
                }
                break;
            }
            case JAVACALL_TRIGGER_BOTH_EDGES: {
                if(oldValue != value) {
                    GpioBridge.pinChangedValueFromEmulator(handle, value);
                }
                break;
            }
            default:
                break;
        }

        // Ports holding this pin are notified even when the value did not change.
        Port[] ports = GpioBridge.INSTANCE.getPinsPorts().getPorts();

        for(Port port : ports){
            if(port.containsPin(this)) {
                GpioBridge.INSTANCE.getPinsPorts()
                        .notifyPortValueChanged(port.getHandle(), port.getValue());
            }
        }
    }
    
    /**
     * Returns false and leaves the mode as is when the direction forbids the requested mode. Both
     * "both mode" directions allow either mode.
     */
    boolean setOutputMode(boolean value) {
        if(value && ((direction == JAVACALL_GPIO_OUTPUT_MODE)
                || (direction == JAVACALL_GPIO_BOTH_MODE_INIT_INPUT)
                || (direction == JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT))) {
            isOutputMode = true;
            return true;
        }
        
        if(!value && ((direction == JAVACALL_GPIO_INPUT_MODE)
                || (direction == JAVACALL_GPIO_BOTH_MODE_INIT_INPUT)
                || (direction == JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT))) {
            isOutputMode = false;
            return true;
        }
        
        return false;
    }
    
    public boolean getValue() {
        return this.value;    
    }

    public BooleanIcon getValueIcon() {
        return new BooleanIcon(getValue());
    }

    /** Gives ordering to pins. */
    public int compareTo(Pin pin) {
        if (this.port_number != pin.port_number) {
            return this.port_number - pin.port_number;
        }
        return this.pin_number - pin.pin_number;
    }

    /** All the directions gathered from properties file. */
    private HashMap<Integer,String> directions = new HashMap<Integer,String>();

    /**
     * Keeps the given map itself, so later changes to it are seen here.
     */
    void setDirections(HashMap<Integer,String> directions) {
        this.directions = directions;
    }

    /** All the triggers gathered from properties file. */
    private HashMap<Integer,String> triggers = new HashMap<Integer,String>();

    void setTriggers(HashMap<Integer,String> triggers) {
        this.triggers = triggers;
    }

    /**
     * Returns the new value on pin description that corresponds
     * to chosen language.
     * 
     * @return Language-specific pin description.
     */
    public String getDirectionDscr() {
        // A direction missing from the map falls back to the wrong-value resource key.
        String key = directions.get(getDirection());
        if (key == null) {
            key = "IMP-NG.TAB_GPIO.DIRECTION.WRONG_VALUE"; 
        }
        return ToolkitResources.getString(key);
    }

    /**
     * Returns the new value on pin description that corresponds
     * to chosen language.
     * 
     * @return Language-specific pin description.
     */
    public String getTriggerDscr() {
        String key = triggers.get(getTrigger());
        if (key == null) {
            key = "IMP-NG.TAB_GPIO.TRIGGER.WRONG"; 
        }
        return ToolkitResources.getString(key);
    }

    private static boolean isTriggerLevelValue(int trigger) {
        return(
                (trigger == JAVACALL_TRIGGER_HIGH_LEVEL) ||
                (trigger == JAVACALL_TRIGGER_LOW_LEVEL) ||
                (trigger == JAVACALL_TRIGGER_BOTH_LEVELS)
               );
    }

    /**
     * Only level triggers are scheduled. The first run is immediate, then one run every
     * TRIGGER_PERIOD ms on this pin's own Timer.
     */
    private void startTriggerNotifications() {
        if(isTriggerLevelValue(this.trigger)) { // level values
            timerTask = new LevelTriggerNotifications();
            timer.scheduleAtFixedRate(timerTask, 0L, TRIGGER_PERIOD);
        }
    }

    /**
     * This acts only when the previous trigger was a level trigger. A cancelled task never runs
     * again; the Timer itself stays.
     */
    private void stopTriggerNotifications(int prevTrigger) {
        if(isTriggerLevelValue(prevTrigger)) { // level values
            if(timerTask != null) {
                timerTask.cancel();
            }
        }
    }

    /**
     * Runs on the Timer thread. HIGH reports on each tick while the value is true, LOW while it is
     * false, and BOTH on every tick.
     */
    private class LevelTriggerNotifications extends TimerTask {

        /** Called when the required period of time elapsed. */
        public void run() {
            boolean isNotified = false;
            switch(trigger) {
                case JAVACALL_TRIGGER_HIGH_LEVEL: {
                    isNotified = value;
                    break;
                }
                case JAVACALL_TRIGGER_LOW_LEVEL: {
                    isNotified = !value;
                    break;
                }
                case JAVACALL_TRIGGER_BOTH_LEVELS: {
                    isNotified = true;
                    break;
                }
                default:
                    break;
            }

            if(isNotified) {
                GpioBridge.pinChangedValueFromEmulator(handle, value);
            }
        }
    }

}
