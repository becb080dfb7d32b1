package com.sun.impngemulator.mmio;

import com.sun.impngemulator.DeviceConfigReader;

import java.io.FileNotFoundException;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

/**
 * <p>
 * Gives some methods to get information to create <code>MMIODevice</code>s, <code>RawMemory</code>‘s and to initialize
 * them.
 * </p>
 */
public class MMIOConfigReader {

    /**
     * Keys are the prefix plus "device" plus index, then optionally "mem" plus index, then the
     * field. For example, the address of memory 1 of device 2 is read from
     * "runtime.internal.deviceaccess.mmio.device2.mem1.address".
     */
    private static final String PREFIX_KEY = "runtime.internal.deviceaccess.mmio.";
    private static final String SEPARATOR = ".";

    private static final String DEVICE_COUNT = "deviceCount";

    private static final String DEVICE = "device";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String BYTE_ORDERING = "byteOrdering";
    private static final String EVENT_SUPPORTED = "eventSupported";

    private static final String MEMORY = "mem";
    private static final String RAW_MEM_COUNT = "rawMemCount";
    private static final String ADDRESS = "address";
    private static final String SIZE = "size";
    private static final String TYPE = "type";
    private static final String DATA = "data";

    private static final String LITTLE_ENDIAN = "little";
    private static final String BIG_ENDIAN = "big";
    private static final String MIXED_ENDIAN = "mixed";

    private static final int INVALID_INDEX = -1;

    private static final Logger LOGGER = Logger.getLogger(MMIOConfigReader.class);

    private DeviceConfigReader configReader;

    /**
     * Creates a reader for the MMIO configuration at the given path.
     * 
     * @param configPath the path of the configuration file
     * @throws FileNotFoundException if the configuration file can't be found
     */
    public MMIOConfigReader(String configPath) throws FileNotFoundException {
        configReader = new DeviceConfigReader(configPath, PREFIX_KEY);
    }

    /**
     * Gives the number of devices in the configuration file.
     * 
     * @return the number of devices in the configuration file
     */
    public int getDeviceCount() {
        // When the count is 0, the lookup loops in getIndexFromID and getIndexFromName never run
        // and both return -1.
        return configReader.getIntValue(PREFIX_KEY + DEVICE_COUNT, 0);
    }

    /**
     * Gives the name of the device with the specified index in the configuration file.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * 
     * @return the name of the device with the specified index
     */
    public String getDeviceName(int deviceIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + NAME;
        return configReader.getValue(key);
    }

    /**
     * Gives the ID of the device with the specified index in the configuration file.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * 
     * @return the ID of the device with the specified index
     */
    public int getDeviceID(int deviceIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + ID;
        return configReader.getIntValue(key);
    }

    /**
     * Gives the <code>ByteOrdering</code> of the device with the specified index in the configuration file.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * 
     * @return the <code>ByteOrdering</code> of the device with the specified index
     * @throws IllegalArgumentException if the <code>ByteOrdering</code> can’t be parsed
     */
    public ByteOrdering getDeviceByteOrdering(int deviceIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + BYTE_ORDERING;
        // Lower-cased first, so "BIG", "Big" and "big" all match.
        String orderingName = configReader.getValue(key).toLowerCase();

        if (orderingName.equals(LITTLE_ENDIAN)) {
            return ByteOrdering.LITTLE;
        } else if (orderingName.equals(BIG_ENDIAN)) {
            return ByteOrdering.BIG;
        } else if (orderingName.equals(MIXED_ENDIAN)) {
            return ByteOrdering.MIXED;
        } else {
            throw new IllegalArgumentException("Can't parse byte ordering of device with index " + deviceIndex);
        }
    }

    /**
     * Tells if the device with the specified index in the configuration file has event supported enabled.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * 
     * @return <code>true</code> the device with the specified index has event supported enabled, <code>false</code>
     *         otherwise
     */
    public boolean getDeviceEventSupported(int deviceIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + EVENT_SUPPORTED;
        return configReader.getBooleanValue(key);
    }

    /**
     * Gives the number of memory blocks associated with the device that has the specified index in the configuration
     * file.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * 
     * @return the number of memory blocks associated with the device that has the specified index
     */
    public int getRawMemoryCount(int deviceIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + RAW_MEM_COUNT;
        return configReader.getIntValue(key);
    }

    /**
     * Gives the name of the memory block that has the specified index and is associated with the device specified by a
     * device index.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * @param memIndex the index of the memory
     * 
     * @return the name of the memory block that has the specified index and is associated with the device specified by a
     *         device index
     */
    public String getRawMemoryName(int deviceIndex, int memIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + MEMORY + memIndex + SEPARATOR + NAME;
        return configReader.getValue(key);
    }

    /**
     * Gives the address of the memory block that has the specified index and is associated with the device specified by
     * a device index.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * @param memIndex the index of the memory
     * 
     * @return the address of the memory block that has the specified index and is associated with the device specified
     *         by a device index
     */
    public int getRawMemoryAddress(int deviceIndex, int memIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + MEMORY + memIndex + SEPARATOR + ADDRESS;
        String value = configReader.getValue(key);

        // The "0x" or "0X" prefix is optional, and the text is always read as hex. "1000"
        // therefore means 4096. parseInt rejects anything above 7FFFFFFF, so "0x80000000" throws
        // NumberFormatException.
        if (value.toLowerCase().startsWith("0x")) {
            value = value.substring(2);
        }

        return Integer.parseInt(value, 16);
    }

    /**
     * Gives the size of the memory block that has the specified index and is associated with the device specified by a
     * device index.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * @param memIndex the index of the memory
     * 
     * @return the size of the memory block that has the specified index and is associated with the device specified by a
     *         device index
     */
    public int getRawMemorySize(int deviceIndex, int memIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + MEMORY + memIndex + SEPARATOR + SIZE;
        // Unlike the address, the size is not parsed as hex here.
        return configReader.getIntValue(key, 0);
    }

    /**
     * Gives the type of the memory block that has the specified index and is associated with the device specified by a
     * device index.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * @param memIndex the index of the memory
     * 
     * @return the type of the memory block that has the specified index and is associated with the device specified by
     *         a device index
     */
    public String getRawMemoryType(int deviceIndex, int memIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + MEMORY + memIndex + SEPARATOR + TYPE;
        return configReader.getValue(key);
    }

    /**
     * Gives the data of the memory block that has the specified index and is associated with the device specified by a
     * device index.
     * 
     * @param deviceIndex the index of the device in the configuration file
     * @param memIndex the index of the memory
     * 
     * @return the data of the memory block that has the specified index and is associated with the device specified by a
     *         device index
     */
    public byte[] getRawMemoryData(int deviceIndex, int memIndex) {
        String key = PREFIX_KEY + DEVICE + deviceIndex + SEPARATOR + MEMORY + memIndex + SEPARATOR + DATA;
        // With "00" as the fallback text, a missing data entry parses to a single zero byte.
        String value = configReader.getValue(key, "00");

        if (value.toLowerCase().startsWith("0x")) {
            value = value.substring(2);
        }

        byte[] data = new byte[0];
        try {
            // parseHexBinary needs an even number of hex digits. "0xABC" becomes "ABC" and fails,
            // so an error is logged and the empty array is returned instead of an exception.
            data = DatatypeConverter.parseHexBinary(value);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Can't parse data (memId = " + memIndex + ", deviceId = " + deviceIndex + ")");
        }

        return data;
    }

    /**
     * <p>
     * Returns the index that corresponds to the specified device ID in the configuration file. If there is no device
     * with the specified ID in the configuration file, the function returns -1.
     * </p>
     * 
     * @param deviceId the device ID
     * @return the index that corresponds to the specified device ID, -1 if there is no device with this ID
     */
    public int getIndexFromID(int deviceId) {
        int deviceCount = getDeviceCount();

        for (int index = 0; index < deviceCount; index++) {
            // Reads the configuration again on each iteration. If two devices share an ID, the
            // lower index wins.
            if (deviceId == getDeviceID(index)) {
                return index;
            }
        }
        return INVALID_INDEX;
    }

    /**
     * <p>
     * Returns the index that corresponds to the specified device name in the configuration file. If there is no device
     * with the specified name in the configuration file, the function returns -1.
     * </p>
     * 
     * @param name the device name
     * @return the index that corresponds to the specified device name, -1 if there is no device with this name
     */
    public int getIndexFromName(String name) {
        int deviceCount = getDeviceCount();

        for (int index = 0; index < deviceCount; index++) {
            // The match is case-sensitive and the first index wins; a null name throws
            // NullPointerException once deviceCount is above 0.
            if (name.equals(getDeviceName(index))) {
                return index;
            }
        }

        return INVALID_INDEX;
    }
}
