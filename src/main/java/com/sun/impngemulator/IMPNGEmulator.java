/*
 * Builds and shows the sample IMP-NG device on the Swing event thread. The constructor writes each
 * subsystem's configuration in code: GPIO pins and ports, I2C and SPI slaves, MMIO, DAC and ADC
 * channels, and pulse counters. It hands each configuration to that subsystem's bridge, then
 * starts the matching device-window tab and external-events panel. The start methods run in a
 * fixed order, so the tabs appear in that order, and tabbedPane.start comes only after every tab
 * is added. The parts are public final fields, and the tests reach the running device through
 * them.
 */
package com.sun.impngemulator;

import com.oracle.jme.toolkit.deviceaccess.i2c.SimulatedI2CSlaveBus;
import com.oracle.jme.toolkit.deviceaccess.mmio.MMIOHandler;
import com.oracle.jme.toolkit.deviceaccess.spi.SimulatedSPISlaveBus;
import com.sun.impngemulator.adc.ADCBridge;
import com.sun.impngemulator.adc.ADCChannelConfiguration;
import com.sun.impngemulator.adc.ADCConfiguration;
import com.sun.impngemulator.adc.ui.ADCEventGenPanel;
import com.sun.impngemulator.adc.ui.TabADC;
import com.sun.impngemulator.dac.DACBridge;
import com.sun.impngemulator.dac.configuration.DACChannelProto;
import com.sun.impngemulator.dac.configuration.DACChannelsConfiguration;
import com.sun.impngemulator.dac.configuration.DACChannelsProto;
import com.sun.impngemulator.mmio.MMIOBridge;
import com.sun.impngemulator.mmio.MMIOEventGenPanel;
import com.sun.impngemulator.mmio.MMIOManager;
import com.sun.impngemulator.mmio.TabMMIO;
import com.sun.impngemulator.pulsecounter.PulseCounter;
import com.sun.impngemulator.pulsecounter.PulseCounterBridge;
import com.sun.impngemulator.pulsecounter.PulseCounterConfiguration;
import com.sun.impngemulator.pulsecounter.PulseCounterConfigurationHolder;
import com.sun.impngemulator.pulsecounter.PulseCounterEventGenPanel;
import com.sun.impngemulator.pulsecounter.TabPulseCounter;
import com.sun.jme.emulator.ui.frame.DeviceFrame;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.ui.actions.RunMIDletSuiteAction;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.HelpTopicsAction;
import com.sun.kvem.midp.EventBridge;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the sample IMP-NG device: creates the host's parts, writes the device configuration as
 * the host's configuration did with its setter calls, wires and starts every tab, panel and
 * bridge, then shows the device window and the external-events window.
 */
public class IMPNGEmulator {

    /** The emulator id of the sample device; its work directory holds device.properties. */
    static final String EMULATOR_ID = "IMPNG";

    /** The root of the devices' work directories. */
    static final File WORK_ROOT = new File("workdir");

    /**
     * Owns the external-events window that show places beside the device window; every events
     * panel created below is registered with this one manager.
     */
    public final ExternalEventManager eventManager = new ExternalEventManager();
    public final DeviceFrame deviceFrame = new DeviceFrame("IMP-NG");
    /**
     * Tabs land in start order: AMS, GPIO pins, GPIO ports, I2C, SPI, MMIO, ADC, pulse counters.
     * The GPIO tests read the Pins tab at index 1 and the Ports tab at index 2.
     */
    public final IMPNGTabbedPane tabbedPane = new IMPNGTabbedPane();

    /**
     * Serves as the AMS tab's run action and is also passed to the constructor of its install
     * action.
     */
    public final RunMIDletSuiteAction runAction = new RunMIDletSuiteAction();
    public final TabAms tabAms = new TabAms();

    /**
     * One GPIO holder shared by the GPIO bridge, the pin and port configuration, the column set,
     * both GPIO tabs and the GPIO events panel; the pulse counters count two of its pins.
     */
    public final PinsPortsHolder pinsPorts = new PinsPortsHolder();
    public final GpioEventGenPanel gpioPanel = new GpioEventGenPanel();

    /**
     * The slave names given to each bus are the same names the slaves get in startSlaves.
     */
    public final SimulatedI2CSlaveBus i2cBus = new SimulatedI2CSlaveBus("Thermometer", "EEPROM");
    public final TwoHexAreaTab i2cTab = new TwoHexAreaTab();
    public final SimulatedSPISlaveBus spiBus = new SimulatedSPISlaveBus("Display", "Flash");
    public final TwoHexAreaTab spiTab = new TwoHexAreaTab();

    /**
     * Set up and started in startMmio before the MMIO bridge, tab and panel receive it.
     */
    public final MMIOManager mmioManager = new MMIOManager();
    public final TabMMIO mmioTab = new TabMMIO();
    public final MMIOEventGenPanel mmioPanel = new MMIOEventGenPanel();

    public final TabADC adcTab = new TabADC();

    public final TabPulseCounter pulseCounterTab = new TabPulseCounter();

    /**
     * Builds, wires and starts the whole device. Run it on the event thread.
     */
    IMPNGEmulator() {
        deviceFrame.getContentPane().add(tabbedPane);
        startAms();
        startGpio();
        startSlaves();
        startMmio();
        startAdcDac();
        startPulseCounters();
        // Started only once every start method above has added its tab.
        tabbedPane.start();
        tabAms.handleAmsEvent(null, -1);
    }

    /**
     * Shows the device window and the external-events window.
     */
    void show() {
        // Closing the device window exits the process, events window included.
        deviceFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        deviceFrame.setSize(900, 600);
        deviceFrame.setVisible(true);
        JFrame eventsFrame = eventManager.getFrame();
        eventsFrame.pack();
        // Puts the events window flush against the right edge of the device window: with the
        // device window at x 100, y 50 and 900 wide, the events window opens at x 1000, y 50.
        eventsFrame.setLocation(deviceFrame.getX() + deviceFrame.getWidth(), deviceFrame.getY());
        eventsFrame.setVisible(true);
    }

    public static void main(String[] args) throws Exception {
        // invokeAndWait runs construction and show on the event thread, as the constructor needs,
        // and main returns only once both windows are visible. An exception thrown inside comes
        // out of main wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                new IMPNGEmulator().show();
            }
        });
    }

    private void startAms() {
        tabAms.setDeviceFrame(deviceFrame);
        tabAms.setActionRunIMletSuite(runAction);
        // The install action is built from the run action rather than standing alone.
        tabAms.setActionInstallIMletSuite(new RunMIDletSuiteAction(runAction));
        tabAms.setTitle("IMP-NG.TAB_AMS.TITLE");
        tabAms.start();
        tabbedPane.add(tabAms);
    }

    private void startGpio() {
        // The bridge receives the shared holder; this method keeps no reference to the bridge
        // object.
        new GpioBridge().setPinsPortsHolder(pinsPorts);

        // Ten pins, ids 0 to 9; ids 0 to 3 sit on port 0 and 4 to 9 on port 1, and each id is also
        // its pin number. Pulse 1 and Pulse 2 are inputs with no trigger and feed the pulse
        // counters in startPulseCounters.
        PinsPorts config = new PinsPorts();
        config.addPin(pin("LED 1", 0, 0, Pin.JAVACALL_GPIO_OUTPUT_MODE, Pin.JAVACALL_TRIGGER_NONE, false));
        config.addPin(pin("LED 2", 1, 0, Pin.JAVACALL_GPIO_BOTH_MODE_INIT_OUTPUT, Pin.JAVACALL_TRIGGER_NONE, true));
        config.addPin(pin("Button 1", 2, 0, Pin.JAVACALL_GPIO_INPUT_MODE, Pin.JAVACALL_TRIGGER_FALLING_EDGE, false));
        config.addPin(pin("Button 2", 3, 0, Pin.JAVACALL_GPIO_INPUT_MODE, Pin.JAVACALL_TRIGGER_RISING_EDGE, false));
        config.addPin(pin("Switch", 4, 1, Pin.JAVACALL_GPIO_INPUT_MODE, Pin.JAVACALL_TRIGGER_BOTH_EDGES, false));
        config.addPin(pin("Alarm", 5, 1, Pin.JAVACALL_GPIO_INPUT_MODE, Pin.JAVACALL_TRIGGER_HIGH_LEVEL, false));
        config.addPin(pin("Line 1", 6, 1, Pin.JAVACALL_GPIO_BOTH_MODE_INIT_INPUT, Pin.JAVACALL_TRIGGER_LOW_LEVEL, true));
        config.addPin(pin("Line 2", 7, 1, Pin.JAVACALL_GPIO_BOTH_MODE_INIT_INPUT, Pin.JAVACALL_TRIGGER_BOTH_LEVELS, true));
        config.addPin(pin("Pulse 1", 8, 1, Pin.JAVACALL_GPIO_INPUT_MODE, Pin.JAVACALL_TRIGGER_NONE, false));
        config.addPin(pin("Pulse 2", 9, 1, Pin.JAVACALL_GPIO_INPUT_MODE, Pin.JAVACALL_TRIGGER_NONE, false));
        config.addPort(port("Buttons", 0, Pin.JAVACALL_GPIO_INPUT_MODE, 0, 2, 0, 3));
        config.addPort(port("Lines", 1, Pin.JAVACALL_GPIO_BOTH_MODE_INIT_INPUT, 1, 6, 1, 7));
        config.setPinsPortsHolder(pinsPorts);

        TabGPIOPinsPortsColumns columns = new TabGPIOPinsPortsColumns();
        // Each column names the getter of a pin or port row that supplies its cell, with a width
        // and a header key under IMP-NG.TAB_GPIO.COLUMN.
        columns.addPinColumn(column("NAME", "getName", 100));
        columns.addPinColumn(column("ID", "getIdDscr", 40));
        columns.addPinColumn(column("PORT", "getPortNumber", 40));
        columns.addPinColumn(column("PIN", "getPinNumber", 40));
        columns.addPinColumn(column("DIRECTION", "getDirectionDscr", 130));
        columns.addPinColumn(column("TRIGGER", "getTriggerDscr", 100));
        columns.addPinColumn(column("OUTPUT_MODE", "getIsOutputMode", 80));
        columns.addPinColumn(column("VALUE", "getValueIcon", 50));
        columns.addPortColumn(column("NAME", "getName", 100));
        columns.addPortColumn(column("ID", "getIdDscr", 40));
        columns.addPortColumn(column("DIRECTION", "getDirectionDscr", 130));
        columns.addPortColumn(column("OUTPUT_MODE", "getIsOutputMode", 80));
        columns.addPortColumn(column("VALUE", "getValue", 50));
        columns.addPortColumn(column("MAX_VALUE", "getMaxValue", 70));
        // Each description's code is its index in the array, so this order decides which code it
        // labels: BOTH_INIT_INPUT is code 2 and BOTH_INIT_OUTPUT code 3.
        String[] directions = {"INPUT", "OUTPUT", "BOTH_INIT_INPUT", "BOTH_INIT_OUTPUT"};
        for (int i = 0; i < directions.length; i++) {
            columns.addDirection(codeDescr(i, "IMP-NG.TAB_GPIO.DIRECTION." + directions[i]));
        }
        // Same rule for triggers: NONE is code 0, LOW_LEVEL code 5, BOTH_LEVELS code 6.
        String[] triggers = {"NONE", "FALLING_EDGE", "RISING_EDGE", "BOTH_EDGES", "HIGH_LEVEL",
                "LOW_LEVEL", "BOTH_LEVELS"};
        for (int i = 0; i < triggers.length; i++) {
            columns.addTrigger(codeDescr(i, "IMP-NG.TAB_GPIO.TRIGGER." + triggers[i]));
        }
        columns.setPinsPortsHolder(pinsPorts);
        // Started after the configuration and the column set are attached, and before the tabs and
        // the events panel are handed the holder.
        pinsPorts.start();

        TabGPIOPins pinsTab = new TabGPIOPins();
        pinsTab.setTitle("IMP-NG.TAB_GPIO.PINS.TITLE");
        pinsTab.setPinsPortsHolder(pinsPorts);
        pinsTab.start();
        tabbedPane.add(pinsTab);
        TabGPIOPorts portsTab = new TabGPIOPorts();
        portsTab.setTitle("IMP-NG.TAB_GPIO.PORTS.TITLE");
        portsTab.setPinsPortsHolder(pinsPorts);
        portsTab.start();
        tabbedPane.add(portsTab);

        gpioPanel.setPinsPortsHolder(pinsPorts);
        gpioPanel.setParent(eventManager);
        gpioPanel.setHelpTopicsAction(new HelpTopicsAction("GPIO"));
        gpioPanel.setAPIName("GPIO");
        gpioPanel.start();
        gpioPanel.setExternalEventManager(eventManager);
    }

    /**
     * Stores every field as text and uses the id as the pin number too: pin("Switch", 4, 1, ...)
     * gives id "4", pin number "4", port number "1".
     */
    private static Pin pin(String name, int id, int portNumber, int direction, int trigger, boolean value) {
        Pin pin = new Pin();
        pin.setName(name);
        pin.setPort_number(String.valueOf(portNumber));
        pin.setPin_number(String.valueOf(id));
        pin.setDirection(String.valueOf(direction));
        pin.setTrigger(String.valueOf(trigger));
        pin.setValue(String.valueOf(value));
        pin.setId(String.valueOf(id));
        return pin;
    }

    /**
     * @param portAndPinNumbers the port number and pin number of each member pin, lowest bit first
     */
    private static Port port(String name, int id, int direction, int... portAndPinNumbers) {
        // Walks the numbers two at a time, and pair k becomes bit k through setOrder. For Buttons,
        // 0, 2, 0, 3 gives order 0 at port 0 pin 2 and order 1 at port 0 pin 3. An odd count of
        // numbers throws ArrayIndexOutOfBoundsException on the last pair.
        Port port = new Port();
        port.setId(String.valueOf(id));
        port.setName(name);
        port.setDirection(String.valueOf(direction));
        for (int i = 0; i < portAndPinNumbers.length; i += 2) {
            PinFromPort pin = new PinFromPort();
            pin.setOrder(String.valueOf(i / 2));
            pin.setPort_number(String.valueOf(portAndPinNumbers[i]));
            pin.setPin_number(String.valueOf(portAndPinNumbers[i + 1]));
            port.addPin(pin);
        }
        return port;
    }

    /**
     * Prefixes the header with IMP-NG.TAB_GPIO.COLUMN. and stores the width as text.
     */
    private static Column column(String header, String methodName, int width) {
        Column column = new Column();
        column.setHeader("IMP-NG.TAB_GPIO.COLUMN." + header);
        column.setMethod_name(methodName);
        column.setWidth(String.valueOf(width));
        return column;
    }

    private static CodeDescr codeDescr(int code, String key) {
        CodeDescr codeDescr = new CodeDescr();
        codeDescr.setCode(String.valueOf(code));
        codeDescr.setDescr(key);
        return codeDescr;
    }

    private void startSlaves() {
        I2CBridge i2cBridge = new I2CBridge();
        SlavesConfiguration i2cSlaves = new SlavesConfiguration();
        // The EEPROM uses 10-bit addressing because 0x250 (592) is above the 7-bit limit of 0x7F
        // (127) but fits in 10 bits (at most 1023). The thermometer's 0x48 fits in 7 bits.
        i2cSlaves.addSlave(i2cSlave(0, "Thermometer", 0, 0x48, 7));
        i2cSlaves.addSlave(i2cSlave(1, "EEPROM", 0, 0x250, 10));
        SlavesConfigurationHolder i2cHolder = new SlavesConfigurationHolder();
        i2cHolder.setConfiguration(i2cSlaves);
        i2cBridge.setConfigurationHolder(i2cHolder);
        // The holder and the bus are set on the bridge before startSlavesParts starts the tab and
        // panel that use it.
        i2cBridge.setBus(i2cBus);
        startSlavesParts(i2cTab, "IMP-NG.TAB_I2C.TITLE", i2cHolder, i2cBridge, "IMP-NG.EXTERNAL_EVENTS.I2C.TITLE", "I2C");

        SPIBridge spiBridge = new SPIBridge();
        SlavesConfiguration spiSlaves = new SlavesConfiguration();
        // For SPI the fourth argument is the chip select. Display moves 8-bit words big-endian,
        // and Flash moves 16-bit words little-endian.
        spiSlaves.addSlave(spiSlave(0, "Display", 0, 0, 8, SPISlave.BIG_ENDIAN));
        spiSlaves.addSlave(spiSlave(1, "Flash", 0, 1, 16, SPISlave.LITTLE_ENDIAN));
        SlavesConfigurationHolder spiHolder = new SlavesConfigurationHolder();
        spiHolder.setConfiguration(spiSlaves);
        spiBridge.setConfigurationHolder(spiHolder);
        spiBridge.setBus(spiBus);
        startSlavesParts(spiTab, "IMP-NG.TAB_SPI.TITLE", spiHolder, spiBridge, "IMP-NG.EXTERNAL_EVENTS.SPI.TITLE", "SPI");
    }

    /**
     * Shared by I2C and SPI. The tab gets the bridge as its event generator. The panel, which is
     * not stored, gets the bridge, the manager and a help action whose topic is the API name.
     */
    private void startSlavesParts(TwoHexAreaTab tab, String tabTitle, SlavesConfigurationHolder holder,
            SlavesBridge bridge, String panelTitle, String apiName) {
        tab.setTitle(tabTitle);
        tab.setConfigurationHolder(holder);
        tab.setEventGenerator(bridge);
        tab.start();
        tabbedPane.add(tab);

        SlavesEventGenPanel panel = new SlavesEventGenPanel();
        panel.setTitleUIKey(panelTitle);
        panel.setSlavesBridge(bridge);
        panel.setAPIName(apiName);
        panel.setHelpTopicsAction(new HelpTopicsAction(apiName));
        panel.setExternalEventManager(eventManager);
        panel.start();
    }

    static I2CSlave i2cSlave(int id, String name, int busNumber, int address, int addressSize) {
        I2CSlave slave = new I2CSlave();
        slave.setId(id);
        slave.setName(name);
        slave.setBusNumber(busNumber);
        slave.setAddress(address);
        slave.setAddressSize(addressSize);
        return slave;
    }

    static SPISlave spiSlave(int id, String name, int busNumber, int chipSelect, int wordLength,
            int bitOrdering) {
        SPISlave slave = new SPISlave();
        slave.setId(id);
        slave.setName(name);
        slave.setBusNumber(busNumber);
        // An SPI slave keeps its chip select in the address field.
        slave.setAddress(chipSelect);
        slave.setWordLength(wordLength);
        slave.setBitOrdering(bitOrdering);
        return slave;
    }

    private void startMmio() {
        // The helper resolves work directories under the relative folder workdir, and the id IMPNG
        // names this device's directory.
        mmioManager.setWorkdirHelper(new WorkdirHelper(WORK_ROOT));
        mmioManager.setEmulatorId(EMULATOR_ID);
        mmioManager.setMmioHandler(new MMIOHandler());
        mmioManager.start();
        // The bridge is created after the manager has started and is not stored here.
        new MMIOBridge().setMmioManager(mmioManager);

        mmioTab.setTitle("IMP-NG.TAB_MMIO.TITLE");
        mmioTab.setMmioManager(mmioManager);
        mmioTab.start();
        tabbedPane.add(mmioTab);

        mmioPanel.setMmioManager(mmioManager);
        mmioPanel.setHelpTopicsAction(new HelpTopicsAction("MMIO"));
        mmioPanel.setAPIName("MMIO");
        mmioPanel.setParent(eventManager);
        mmioPanel.setExternalEventManager(eventManager);
        mmioPanel.start();
    }

    private void startAdcDac() {
        // One EventBridge is shared: the DAC bridge takes it as its event manager and the ADC
        // bridge as its event bridge.
        EventBridge eventBridge = new EventBridge();
        DACBridge dacBridge = new DACBridge();
        DACChannelsProto dacChannels = new DACChannelsProto();
        // DAC 0 is channel 0 with 8-bit resolution and sampling interval 1000; DAC 1 is channel 1
        // with 10-bit resolution and interval 500.
        dacChannels.addChannel(dacChannel(0, "DAC 0", 0, 8, 1000));
        dacChannels.addChannel(dacChannel(1, "DAC 1", 1, 10, 500));
        DACChannelsConfiguration dacConfiguration = new DACChannelsConfiguration();
        dacConfiguration.setDACChannelsProto(dacChannels);
        dacBridge.setChannelsConfiguration(dacConfiguration);
        dacBridge.setEventManager(eventBridge);
        dacBridge.start();

        ADCBridge adcBridge = new ADCBridge();
        ADCConfiguration adcConfiguration = new ADCConfiguration();
        // ADC 0 is channel 0, 8 bits, interval 1000, sampling time 10; ADC 1 is channel 1, 12
        // bits, interval 2000, sampling time 20.
        adcConfiguration.add(adcChannel(0, "ADC 0", 0, 8, 1000, 10));
        adcConfiguration.add(adcChannel(1, "ADC 1", 1, 12, 2000, 20));
        adcBridge.setConfiguration(adcConfiguration);
        adcBridge.setEventBridge(eventBridge);
        adcBridge.start();
        adcTab.setTitle("IMP-NG.TAB_ADC.TITLE");
        adcTab.start();
        tabbedPane.add(adcTab);

        ADCEventGenPanel adcPanel = new ADCEventGenPanel();
        adcPanel.setAPIName("ADC");
        adcPanel.setHelpTopicsAction(new HelpTopicsAction("ADC"));
        adcPanel.start();
        adcPanel.setExternalEventManager(eventManager);
    }

    /**
     * Converter 0, minimum value 0, minimum sampling interval 100 and reference 3300 are fixed for
     * both channels. These setters take text, so the numbers go through String.valueOf.
     */
    private static DACChannelProto dacChannel(int id, String name, int channelNumber, int resolution,
            int samplingInterval) {
        DACChannelProto channel = new DACChannelProto();
        channel.setId(id);
        channel.setName(name);
        channel.setConverterNumber("0");
        channel.setChannelNumber(String.valueOf(channelNumber));
        channel.setResolution(String.valueOf(resolution));
        channel.setMinValue("0");
        channel.setSamplingInterval(String.valueOf(samplingInterval));
        channel.setMinimumSamplingInterval("100");
        channel.setVRefValue("3300");
        return channel;
    }

    /**
     * Same fixed converter, minimum, minimum interval and reference as dacChannel, but these
     * setters take ints.
     */
    private static ADCChannelConfiguration adcChannel(int id, String name, int channelNumber, int resolution,
            int samplingInterval, int samplingTime) {
        ADCChannelConfiguration channel = new ADCChannelConfiguration();
        channel.setId(id);
        channel.setName(name);
        channel.setConverterNumber(0);
        channel.setChannelNumber(channelNumber);
        channel.setResolution(resolution);
        channel.setMinValue(0);
        channel.setSamplingInterval(samplingInterval);
        channel.setMinSamplingInterval(100);
        channel.setSamplingTime(samplingTime);
        channel.setMVRef(3300);
        return channel;
    }

    private void startPulseCounters() {
        PulseCounterConfiguration configuration = new PulseCounterConfiguration();
        // Counter 1 counts type 0 on pin 8 (Pulse 1), and Counter 2 counts type 2 on pin 9 (Pulse
        // 2), both on port 1 as pulseCounter sets. startGpio configured both pins as inputs with
        // no trigger.
        configuration.add(pulseCounter("Counter 1", 0, 0, 0, 8));
        configuration.add(pulseCounter("Counter 2", 1, 2, 1, 9));
        PulseCounterConfigurationHolder pulseCounters = new PulseCounterConfigurationHolder();
        pulseCounters.setConfiguration(configuration);
        PulseCounterBridge pulseCounterBridge = new PulseCounterBridge();
        pulseCounterBridge.setConfiguration(pulseCounters);
        // startGpio has run earlier in the constructor, before this line reads
        // GpioBridge.INSTANCE.
        pulseCounterBridge.setGpioBridge(GpioBridge.INSTANCE);
        pulseCounterBridge.start();

        pulseCounterTab.setPulseCounterBridge(pulseCounterBridge);
        pulseCounterTab.setTitle("IMP-NG.TAB_PULSE_COUNTER.TITLE");
        pulseCounterTab.start();
        tabbedPane.add(pulseCounterTab);

        PulseCounterEventGenPanel panel = new PulseCounterEventGenPanel();
        panel.setPulseCounterConfigurationHolder(pulseCounters);
        panel.setAPIName("PulseCounter");
        panel.setHelpTopicsAction(new HelpTopicsAction("Pulse counters"));
        panel.start();
        panel.setExternalEventManager(eventManager);
    }

    /**
     * @param type 0 falling edges, 1 negative pulses, 2 positive pulses, 3 rising edges
     * @param pinNumber the number of an input pin on port 1
     */
    private static PulseCounter pulseCounter(String name, int id, int type, int number, int pinNumber) {
        // Arguments are name, id, type, number, pin: pulseCounter("Counter 2", 1, 2, 1, 9) gives
        // id 1, type 2, number 1, pin 9. The port is always 1.
        PulseCounter counter = new PulseCounter();
        counter.setName(name);
        counter.setId(id);
        counter.setNumber(number);
        counter.setType(type);
        counter.setPort_number(1);
        counter.setPin_number(pinNumber);
        return counter;
    }
}
