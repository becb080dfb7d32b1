package com.sun.impngemulator.mmio;

import com.oracle.jme.toolkit.deviceaccess.mmio.MMIOHandler;
import com.oracle.jme.toolkit.deviceaccess.mmio.MMIONotifier;
import com.sun.jme.toolkit.environment.WorkdirHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Raw memory manager.
 * Handles read and write requests and reflects them to the MMIO handler.
 */
public class MMIOManager implements MMIONotifier {

    private final static String DEVICE_PROPERTIES_FILE = "device.properties";
    private static final Logger LOGGER = Logger.getLogger(MMIOManager.class);

    private WorkdirHelper workdirHelper; // injected
    private MMIOHandler mmioHandler; // injected
    private String emulatorId; // injected
    /**
     * Empty until start runs; before that every lookup below finds no region and throws
     * IllegalArgumentException.
     */
    private List<MMIODevice> mmioDevices = new ArrayList<MMIODevice>(0);
    private MemoryPool memoryPool = new MemoryPool();

    public void setWorkdirHelper(WorkdirHelper workdirHelper) {
        this.workdirHelper = workdirHelper;
    }

    public void setEmulatorId(String emulatorId) {
        this.emulatorId = emulatorId;
    }

    /**
     * Initialize MMIOManager with given MMIO handler.
     * 
     * @param mmioHandler
     */
    public void setMmioHandler(MMIOHandler mmioHandler) {
        this.mmioHandler = mmioHandler;
        // Registers this manager as the handler's notifier, so the handler's events and value
        // changes come back through fireMMIOEvent and fireValueChanged.
        mmioHandler.setMMIONotifier(this);
    }

    public void start() {

        // Reads the config through the lazy getter so the field is filled, which needs
        // workdirHelper and emulatorId to be set first. Without a config there are no devices.
        if (this.getConfigReader() == null) {
            return;
        }

        // read each device from config
        for (int i = 0; i < configReader.getDeviceCount(); i++) {
            MMIODevice device = new MMIODevice(
                    configReader.getDeviceID(i),
                    configReader.getDeviceName(i),
                    configReader.getDeviceByteOrdering(i),
                    configReader.getDeviceEventSupported(i));

            // read each RAW memory for the device
            for (int j = 0; j < configReader.getRawMemoryCount(i); j++) {
                // The type name is upper-cased before valueOf, so the config may spell it in any
                // case; a name with no matching constant makes valueOf throw
                // IllegalArgumentException.
                RawMemoryType type = RawMemoryType.valueOf(configReader
                        .getRawMemoryType(i, j).toUpperCase());
                int size;
                // Only BLOCK regions take their size from the config; every other type has the
                // fixed size its enum constant gives.
                if (type == RawMemoryType.BLOCK) {
                    size = configReader.getRawMemorySize(i, j);
                } else {
                    size = type.getSize();
                }

                RawMemory memory = new RawMemory(
                        configReader.getRawMemoryName(i, j),
                        type,
                        configReader.getRawMemoryAddress(i, j),
                        size);
                // Each region is also registered in the memory pool, which backs reads and writes
                // whenever the handler rejects an address.
                device.addRawMemory(memory);
                // register this region in memory pool, holding its configured initial contents
                memoryPool.addRegion(memory.getAddress(), memory.getSize());
                memoryPool.setData(memory.getAddress(), configReader.getRawMemoryData(i, j));
            }
            mmioDevices.add(device);
        }
    }

    /**
     * Null until getConfigReader first succeeds.
     */
    private MMIOConfigReader configReader;

    /**
     * Get configuration reader for MMIO devices.
     * 
     * @return configuration reader for MMIO devices.
     */
    public MMIOConfigReader getConfigReader() {
        // The config is read once and cached; if the file is missing the error is logged, null is
        // returned, and the next call tries to read it again.
        if (configReader == null) {
            // read configuration
            File propertiesFile = new File(
                    workdirHelper.deviceWorkDirectory(emulatorId),
                    DEVICE_PROPERTIES_FILE);
            LOGGER.debug("Reading MMIO configuration from: "
                    + propertiesFile);
            try {
                configReader = new MMIOConfigReader(
                        propertiesFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                LOGGER.error(
                        "Can't read MMIO configuration from: " + propertiesFile,
                        e);
            }
        }
        return configReader;
    }

    private ValueChangedListener valueChangedListener;
    private EventListener eventListener;

    public void setValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void fireMMIOEvent(int deviceId, int address, int eventId) {
        // Listeners are optional; with none set, the event is dropped.
        if (eventListener != null) {
            eventListener.eventDispatched(deviceId, address, eventId);
        }
    }

    @Override
    public void fireValueChanged(int address, int size) {
        // Fires once for every region, across all devices, whose contains check accepts the
        // changed range, and not at all if none does.
        if (valueChangedListener != null) {
            for(MMIODevice device : mmioDevices)
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                if (memory.contains(address, size)) {
                    valueChangedListener.valueChanged(device.getId(), memory.getName());
                }
            }
        }
    }

    public MMIOHandler getMMIOHandler() {
        return mmioHandler;
    }

    public List<MMIODevice> getMMIODevices() {
        // Returns the live list, so callers see devices added by start.
        return mmioDevices;
    }

    public MemoryPool getMemoryPool() {
        return memoryPool;
    }
    
    /**
     * Get value for register representing <code>type</code>
     * at position <code>address</code>.
     * 
     * @param address address of the register
     * @param type type of the register to get value from
     * @return value from the given register
     */
    public byte[] getValue(int address, RawMemoryType type) {
        // The first region in device order that contains the whole register wins.
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, type.getSize())) {
                    // this region contains given address. Get values
                    try {
                        // The handler is asked first; when it rejects the range with
                        // IllegalArgumentException, the value comes from the memory pool instead.
                        return mmioHandler.getRawMemory(address, type.getSize());
                    } catch (IllegalArgumentException ex) {
                        return memoryPool.getData(address, type.getSize());
                    }
                }
            }
        }

        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Set value to register representing <code>type</code>
     * at position <code>address</code>.
     * 
     * @param address address of the register
     * @param type type of the register to set value to
     * @param data data to set to the register
     */
    public void setValue(int address, byte[] data, RawMemoryType type) {
        // The region is matched on the register type's size, while the data array is written as
        // given.
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, type.getSize())) {
                    // this region contains given address. Set values
                    try {
                        mmioHandler.setRawMemory(address, data);
                    } catch (IllegalArgumentException ex) {
                        memoryPool.setData(address, data);
                        fireValueChanged(address, data.length);
                    }
                    return;
                }
            }
        }

        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Get value for register representing <code>type</code>
     * at position <code>address</code> in specified <code>byteOrder</code>. This method
     * automatically converts data read if needed. If you want to get value in default
     * device byteOrder, use {@link MMIOManager#getValue} method.
     * 
     * @param address address of the register
     * @param type type of the register to get value from
     * @param byteOrder byte order in witch the data should be read
     * @return value from the given register
     */
    public byte[] getValueUnordered(int address, RawMemoryType type, ByteOrdering byteOrder) {
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, type.getSize())) {
                    // this region contains given address. Get values
                    byte[] sourceData = {};
                    try {
                        sourceData = mmioHandler.getRawMemory(address, type.getSize());
                    } catch (IllegalArgumentException ex) {
                        sourceData = memoryPool.getData(address, type.getSize());
                    }
                    // Stored bytes are little endian, so LITTLE needs no change and BIG is a plain
                    // reversal.
                    if (byteOrder == ByteOrdering.LITTLE) {
                        return sourceData; // data already in little endian byteOrder
                    } else if (byteOrder == ByteOrdering.BIG) {
                        return invertBytes(sourceData); // invert byte array
                    } else {
                        // A request that is neither LITTLE nor BIG is only converted for a MIXED
                        // device; otherwise nothing is returned here, the search moves on to later
                        // regions and, if none answers, throws.
                        if (device.getByteOrdering() == ByteOrdering.MIXED) {
                            return mmioHandler.mixedEndianToLittleEndian(device.getId(), sourceData);
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Set value to register representing <code>type</code>
     * at position <code>address</code>, using specified <code>byteOrder</code>.
     * 
     * @param address address of the register
     * @param type type of the register to set value to
     * @param data data to set to the register
     */
    public void setValueUnordered(int address, byte[] data, RawMemoryType type, ByteOrdering byteOrder) {
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, type.getSize())) {
                    // this region contains given address. Set values
                    byte[] newData = {};
                    if (byteOrder == ByteOrdering.LITTLE) {
                        newData = data; // data already in little endian byteOrder
                    } else if (byteOrder == ByteOrdering.BIG) {
                        newData = invertBytes(data); // invert byte array
                    } else {
                        // As in getValueUnordered, a device that isn't MIXED is skipped without
                        // writing, and the search goes on to later regions.
                        if (device.getByteOrdering() == ByteOrdering.MIXED) {
                            // convert little endian to mixed endian
                            newData = mmioHandler.littleEndianToMixedEndian(device.getId(), data);
                        } else {
                            // do nothing
                            continue;
                        }
                    }
                    try {
                        mmioHandler.setRawMemory(address, newData);
                    } catch (IllegalArgumentException ex) {
                        memoryPool.setData(address, newData);
                        fireValueChanged(address, newData.length);
                    }
                    return; // we done
                }
            }
        }

        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Get <code>length</code> of bytes from raw memory starting from <code>address</code>.
     * 
     * @param address starting address
     * @param length number of bytes to read
     * @return <code>length</code> of bytes from raw memory starting from <code>address</code>
     */
    public byte[] getBytes(int address, int length) {
        // Only BLOCK regions serve raw byte ranges; fixed-size registers are never matched here,
        // even when they cover the address.
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, length)
                        && memory.getType() == RawMemoryType.BLOCK) {
                    // this region contains given address. Get values
                    try {
                        return mmioHandler.getRawMemory(address, length);
                    } catch (IllegalArgumentException ex) {
                        return memoryPool.getData(address, length);
                    }
                }
            }
        }

        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Set <code>data</code> in raw memory starting from <code>address</code>.
     * 
     * @param address starting address
     * @param data bytes to write to the raw memory
     */
    public void setBytes(int address, byte[] data) {
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, data.length)
                        && memory.getType() == RawMemoryType.BLOCK) {
                    // this region contains given address. Set values
                    try {
                        mmioHandler.setRawMemory(address, data);
                    } catch (IllegalArgumentException ex) {
                        memoryPool.setData(address, data);
                        fireValueChanged(address, data.length);
                    }
                    return;
                }
            }
        }

        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Get array of <code>count</code> of items type <code>valueType</code> from raw memory
     * starting from <code>address</code>.
     * 
     * @param address starting address
     * @param count number of items to read
     * @param valueType type of items to read
     * @param byteOrder desired byte order in witch we want to read data
     * @return array of <code>count</code> of items type <code>valueType</code> from raw memory
     * starting from <code>address</code>
     */
    public byte[] getArrayUnordered(int address, int count, RawMemoryType valueType, ByteOrdering byteOrder) {
        // The range length is count times the item size, for example 3 items of 4 bytes read 12
        // bytes.
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, count * valueType.getSize())
                        && memory.getType() == RawMemoryType.BLOCK) {
                    // this region contains given address. Get values
                    byte[] sourceData = {};
                    try {
                        sourceData = mmioHandler.getRawMemory(address, count * valueType.getSize());
                    } catch (IllegalArgumentException ex) {
                        sourceData = memoryPool.getData(address, count * valueType.getSize());
                    }
                    if (byteOrder == ByteOrdering.LITTLE) {
                        return sourceData; // data already in little endian byteOrder
                    } else if (byteOrder == ByteOrdering.BIG) {
                        // Each item is reversed on its own, not the whole array: with 2-byte
                        // items, {1,2,3,4} becomes {2,1,4,3}.
                        return invertArray(sourceData, count, valueType.getSize()); // invert each item
                    } else {
                        // Any order other than LITTLE or BIG goes through the handler's mixed
                        // conversion item by item, whatever the device's own ordering.
                        return convertMixedEndianArrayToLittleEndian(device.getId(), sourceData, count, valueType.getSize());
                    }
                }
            }
        }
        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Set <code>data</code> in raw memory starting from <code>address</code>, using specified <code>byteOrder</code>.
     * 
     * @param address starting address
     * @param data array of bytes
     * @param valueType type of value that should be interpreted when writing data to memory
     * @param byteOrder byte order of the data
     */
    public void setArrayUnordered(int address, byte[] data, RawMemoryType valueType, ByteOrdering byteOrder) {
        for (MMIODevice device : mmioDevices) {
            for (RawMemory memory : device.getRawMemoryBlocks()) {
                // for each region
                if (memory.contains(address, data.length)
                        && memory.getType() == RawMemoryType.BLOCK) {
                    // this region contains given address. Set values
                    byte[] newData = {};
                    if (byteOrder == ByteOrdering.LITTLE) {
                        newData = data; // data already in little endian byteOrder
                    } else if (byteOrder == ByteOrdering.BIG) {
                        // The item count is data.length divided by the item size, for example 10
                        // bytes of 4-byte items give 2 items.
                        newData = invertArray(data, data.length / valueType.getSize(), valueType.getSize()); // invert each element
                    } else {
                        newData = convertLittleEndianArrayToMixedEndian(device.getId(), data, data.length / valueType.getSize(), valueType.getSize());
                    }
                    try {
                        mmioHandler.setRawMemory(address, newData);
                    } catch (IllegalArgumentException ex) {
                        memoryPool.setData(address, newData);
                        fireValueChanged(address, newData.length);
                    }
                    return; // we done
                }
            }
        }

        throw new IllegalArgumentException("Can't find block for this address");
    }

    /**
     * Convert data read from the RAW memory to <code>byte</code>.
     * This method <b>does not respect</b> <code>byteOrder</code> of provided <code>byte[]</code>.
     * 
     * @param input input byte array to convert
     * @return converted value
     */
    public byte bytesToByte(byte[] input, MMIODevice device) {
        // A wrong-length input yields 0 rather than an exception, so 0 can't tell bad input from a
        // stored zero; the device is ignored.
        if (input.length != 1) {
            return 0;
        }
        return input[0];
    }

    /**
     * Convert data read from the RAW memory to <code>short</code>.
     * This method uses the byte ordering of the given device and converts data
     * if neccessary.
     * 
     * @param input input byte array to convert
     * @return converted value
     */
    public short bytesToShort(byte[] input, MMIODevice device) {
        // A wrong-length input yields 0, the same as a stored zero.
        if (input.length != 2) {
            return 0;
        }

        // Bytes are first brought into little-endian order so one assembly line below serves every
        // device ordering.
        switch (device.getByteOrdering()) {
            case BIG:
                // invert order of bytes
                input = invertBytes(input);
                break;
            case LITTLE:
                // default little endian; do nothing
                break;
            case MIXED:
                // convert from mixed endian to little endian
                input = mmioHandler.mixedEndianToLittleEndian(device.getId(), input);
                break;
        }

        // Little-endian assembly: {0x34, 0x12} gives 0x1234; the cast keeps the sign, so {0xFF,
        // 0xFF} gives -1.
        return (short) (((0xff & input[0]) << 0) | ((0xff & input[1]) << 8));
    }

    /**
     * Convert input RAW value to <code>int</code>.
     * This method uses the byte ordering of the given device and converts data
     * if neccessary.
     * 
     * @param input input byte array to convert
     * @return converted value
     */
    public int bytesToInt(byte[] input, MMIODevice device) {
        if (input.length != 4) {
            return 0;
        }

        switch (device.getByteOrdering()) {
            case BIG:
                // invert order of bytes
                input = invertBytes(input);
                break;
            case LITTLE:
                // default little endian; do nothing
                break;
            case MIXED:
                // convert from mixed endian to little endian
                input = mmioHandler.mixedEndianToLittleEndian(device.getId(), input);
                break;
        }

        // Little-endian assembly: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        return ((0xff & input[0]) << 0) | ((0xff & input[1]) << 8) | ((0xff & input[2]) << 16) | ((0xff & input[3]) << 24);
    }

    /**
     * Convert <code>input</code> bytes for BIG-LITTLE endianess conversion.
     * 
     * @param input input byte array
     * @return converted array
     */
    private static byte[] invertBytes(byte[] input) {
        // Writes into a new array and leaves the input untouched: {1,2,3} gives {3,2,1}.
        byte[] result = new byte[input.length];

        for (int i = 0; i < input.length; i++) {
            result[i] = input[input.length - i - 1];
        }

        return result;
    }

    /**
     * Convert <code>inputItems</code> of <code>singleSizeOf</code> size from array for BIG-LITTLE endianess conversion.
     * 
     * @param input input array of bytes
     * @return converted array
     */
    private static byte[] invertArray(byte[] input, int inputItems, int singleSizeOf) {
        // Bytes past inputItems times singleSizeOf are never copied and stay zero, so 10 bytes as
        // two 4-byte items end in two zero bytes.
        byte[] result = new byte[input.length];

        for (int i = 0; i < inputItems; i++) {
            // for each item
            for (int j = 0; j < singleSizeOf; j++) {
                // for each byte in this item
                result[i * singleSizeOf + j] = input[(i + 1) * singleSizeOf - j - 1];
            }
        }

        return result;
    }

    /**
     * Convert array of items from little endian notation to mixed endian notation.
     * 
     * @param deviceID REQUIRED identifier of the device. This is neccessary to get converter.
     * @param input input array of bytes
     * @param inputItems number of items in the input array
     * @param singleSizeOf size of each item
     * @return converted array
     */
    private byte[] convertLittleEndianArrayToMixedEndian(int deviceID, byte[] input, int inputItems, int singleSizeOf) {
        byte[] result = new byte[input.length];

        for (int i = 0; i < inputItems; i++) {
            // for each item

            byte[] item = Arrays.copyOfRange(input, i * singleSizeOf,
                    (i + 1) * singleSizeOf);
            // Each item is converted as its own copy; the handler must return at least
            // singleSizeOf bytes, or the copy loop below runs past the item's end.
            item = mmioHandler.littleEndianToMixedEndian(deviceID, item);

            for (int j = 0; j < singleSizeOf; j++) {
                // for each byte in this item
                result[i * singleSizeOf + j] = item[j];
            }
        }

        return result;
    }

    /**
     * Convert array of items from mixed endian notation to little endian notation.
     * 
     * @param deviceID REQUIRED identifier of the device. This is neccessary to get converter.
     * @param input input array of bytes
     * @param inputItems number of items in the input array
     * @param singleSizeOf size of each item
     * @return converted array
     */
    private byte[] convertMixedEndianArrayToLittleEndian(int deviceID, byte[] input, int inputItems, int singleSizeOf) {
        byte[] result = new byte[input.length];

        for (int i = 0; i < inputItems; i++) {
            // for each item

            byte[] item = Arrays.copyOfRange(input, i * singleSizeOf,
                    (i + 1) * singleSizeOf);
            // Same per-item rule as the reverse conversion: the returned item must hold at least
            // singleSizeOf bytes.
            item = mmioHandler.mixedEndianToLittleEndian(deviceID, item);

            for (int j = 0; j < singleSizeOf; j++) {
                // for each byte in this item
                result[i * singleSizeOf + j] = item[j];
            }
        }

        return result;
    }
}
