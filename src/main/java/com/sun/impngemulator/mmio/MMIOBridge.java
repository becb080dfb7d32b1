package com.sun.impngemulator.mmio;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * <p>
 * The glue between native calls and the Java implementation of MMIO functions. Calls are directly redirected to the
 * MMIO manager for processing.
 * </p>
 */
public class MMIOBridge {
    /* Response codes */
    private static final int MMIO_OK = 0;
    /**
     * Status codes returned to native callers instead of throwing; every exception below is folded
     * into MMIO_FAIL.
     */
    private static final int MMIO_FAIL = -1;
    /* Memory types */
    private static final int BYTE_SIZE = 1;
    private static final int SHORT_SIZE = 2;
    /**
     * Accepted value widths in bytes. Any other length or size makes getRawMemoryType throw, which
     * the callers report as failure.
     */
    private static final int INT_SIZE = 4;
    /* Endianness */
    private static final int LITTLE_ENDIAN = 0;
    private static final int BIG_ENDIAN = 1;
    /**
     * Wire codes for byte order, matched only in getByteOrdering. Codes other than 0, 1 and 2 are
     * rejected.
     */
    private static final int MIXED_ENDIAN = 2;
    /* Misc */
    private static final Logger LOGGER = Logger.getLogger(MMIOBridge.class);
    /* Instance used by the static methods; set by the most recently created bridge */
    private static MMIOBridge INSTANCE;
    private MMIOManager mmioManager;
    /**
     * Events waiting to be dispatched
     */
    private ArrayBlockingQueue<int[]> eventsQueue = new ArrayBlockingQueue<int[]>(100);

    /**
     * Every new bridge replaces INSTANCE, so all static entry points act on the most recently
     * constructed bridge. Before any bridge exists, the static calls hit a null INSTANCE. The
     * catch blocks in most methods turn that into MMIO_FAIL or an empty array. In
     * despatchMMIOEvent and pollNextEvent the NullPointerException escapes.
     */
    public MMIOBridge() {
        INSTANCE = this;
    }

    public void setMmioManager(MMIOManager mmioManager) {
        this.mmioManager = mmioManager;
    }

    public MMIOManager getMMIOManager() {
        return mmioManager;
    }

    /**
     * <p>
     * Initializes the specified device with the identifier. If the device is successfully initialized, this function
     * will return 'MMIO_OK'. Otherwise, the function returns 'MMIO_FAIL'.
     * </p>
     * 
     * @param deviceId the numeric identifier of the device
     * @return 'MMIO_OK' if the device is successfully initialized, 'MMIO_FAIL' otherwise
     */
    public static int init(int deviceId) {
        // Negative IDs fail without reaching the handler.
        if (deviceId < 0) {
            return MMIO_FAIL;
        }
        try {
            INSTANCE.getMMIOManager().getMMIOHandler().initialize(deviceId);
            return MMIO_OK;
        } catch (Exception e) {
            // Unlike the memory accessors, initialization failures are not logged.
            return MMIO_FAIL;
        }
    }

    /**
     * <p>
     * Finalizes the specified device with the identifier. A negative identifier is ignored and yields 'MMIO_OK'. If
     * the device is successfully finalized, this function will return 'MMIO_OK'. Otherwise, the function returns
     * 'MMIO_FAIL'.
     * </p>
     * 
     * @param deviceId the numeric identifier of the device
     * @return 'MMIO_OK' if the device is successfully finalized, 'MMIO_FAIL' otherwise
     */
    public static int finalize(int deviceId) {
        // A negative ID is treated as nothing to finalize, so it reports success rather than
        // failure.
        if (deviceId < 0) {
            return MMIO_OK;
        }
        try {
            INSTANCE.getMMIOManager().getMMIOHandler().finalize(deviceId);
            return MMIO_OK;
        } catch (Exception e) {
            return MMIO_FAIL;
        }
    }

    /**
     * <p>
     * Sets a <code>byte</code>/<code>short</code>/<code>int</code> value. If the value can be set, this function will
     * return 'MMIO_OK'. Otherwise, the function returns 'MMIO_FAIL'.
     * </p>
     * 
     * @param address the address of the memory
     * @param bytes the <code>byte</code>/<code>short</code>/<code>int</code> value represented as bytes
     * @return 'MMIO_OK' if a value can be set, 'MMIO_FAIL' otherwise
     */
    public static int setValue(int address, byte[] bytes) {
        try {
            // The array length picks the value type: 1 for byte, 2 for short, 4 for int. A 3-byte
            // or null array throws here and yields MMIO_FAIL.
            RawMemoryType rawMemoryType = getRawMemoryType(bytes.length);
            INSTANCE.getMMIOManager().setValue(address, bytes, rawMemoryType);
            return MMIO_OK;
        } catch (Exception e) {
            LOGGER.error("can't set value", e);
            return MMIO_FAIL;
        }
    }

    /**
     * <p>
     * Gets a <code>byte</code>/<code>short</code>/<code>int</code> value. Returns a byte array that contains the
     * value. If the value cannot be read, an empty byte array is returned.
     * </p>
     * 
     * @param address the address of the memory
     * @param size the size of the value in bytes
     * @return the byte array that contains the <code>byte</code>/<code>short</code>/<code>int</code> value
     */
    public static byte[] getValue(int address, int size) {
        try {
            RawMemoryType rawMemoryType = getRawMemoryType(size);
            byte[] value = INSTANCE.getMMIOManager().getValue(address, rawMemoryType);
            // Arrays.copyOf hands the caller a new array, never the one the manager returned.
            return Arrays.copyOf(value, value.length);
        } catch (Exception e) {
            LOGGER.error("can't get value", e);
            // An empty array is the failure signal; a successful read here is always 1, 2 or 4
            // bytes long.
            return new byte[0];
        }
    }

    /**
     * <p>
     * Sets a <code>byte</code>/<code>short</code>/<code>int</code> value with putting bytes on specified endianness
     * order. If the value can be set, this function will return 'MMIO_OK'. Otherwise, the function returns
     * 'MMIO_FAIL'.
     * </p>
     * 
     * @param address the address of the memory
     * @param bytes the <code>byte</code>/<code>short</code>/<code>int</code> value represented as bytes
     * @param orderingCode the code of the byte order to be used
     * @return 'MMIO_OK' if a value can be set, 'MMIO_FAIL' otherwise
     */
    public static int setValueUnordered(int address, byte[] bytes, int orderingCode) {
        try {
            // Size and order code are converted before setValueUnordered runs, so an unknown
            // length or code fails without the manager being asked to write.
            INSTANCE.getMMIOManager().setValueUnordered(address, bytes, getRawMemoryType(bytes.length),
                    getByteOrdering(orderingCode));
            return MMIO_OK;
        } catch (Exception e) {
            LOGGER.error("can't set value", e);
            return MMIO_FAIL;
        }
    }

    /**
     * <p>
     * Gets a <code>byte</code>/<code>short</code>/<code>int</code> value with putting bytes on specified endianness
     * order. Returns a byte array that contains the value. If the value cannot be read, an empty byte array is
     * returned.
     * </p>
     * 
     * @param address the address of the memory
     * @param size the size of the value in bytes
     * @param orderingCode the code of the byte order to be used
     * @return the byte array that contains the <code>byte</code>/<code>short</code>/<code>int</code> value
     */
    public static byte[] getValueUnordered(int address, int size, int orderingCode) {
        try {
            byte[] valueUnordered = INSTANCE.getMMIOManager().getValueUnordered(address, getRawMemoryType(size),
                    getByteOrdering(orderingCode));
            return Arrays.copyOf(valueUnordered, valueUnordered.length);
        } catch (Exception e) {
            LOGGER.error("can't get value", e);
            return new byte[0];
        }
    }

    /**
     * <p>
     * Sets a set of raw <code>byte</code> values. If values can be set, this function will return 'MMIO_OK'.
     * Otherwise, the function returns 'MMIO_FAIL'.
     * </p>
     * 
     * @param address the address of the memory
     * @param bytes the <code>byte</code> values to be set
     * @return 'MMIO_OK' if values can be set, 'MMIO_FAIL' otherwise
     */
    public static int setBytes(int address, byte[] bytes) {
        try {
            // No width check here; the block length is passed through as given.
            INSTANCE.getMMIOManager().setBytes(address, bytes);
            return MMIO_OK;
        } catch (Exception e) {
            LOGGER.error("can't set block", e);
            return MMIO_FAIL;
        }
    }

    /**
     * <p>
     * Gets a set of raw <code>byte</code> values. Returns the byte array that contains the <code>byte</code> values.
     * If the values cannot be read, an empty byte array is returned.
     * </p>
     * 
     * @param address the address of the memory
     * @param length the number of bytes in the set
     * @return the byte array that contains the <code>byte</code> values
     */
    public static byte[] getBytes(int address, int length) {
        try {
            byte[] bytes = INSTANCE.getMMIOManager().getBytes(address, length);
            return Arrays.copyOf(bytes, bytes.length);
        } catch (Exception e) {
            LOGGER.error("can't get block", e);
            // An empty result is ambiguous here, since a successful read with length 0 also
            // returns an empty array.
            return new byte[0];
        }
    }

    /**
     * <p>
     * Sets a set of <code>short</code> values with putting values on specified endianness order. If values can be set,
     * this function will return 'MMIO_OK'. Otherwise, the function returns 'MMIO_FAIL'.
     * </p>
     * 
     * @param address the address of the memory
     * @param bytes the <code>short</code> values in the set
     * @param orderingCode the code of the byte order to be used
     * @return 'MMIO_OK' if values can be set, 'MMIO_FAIL' otherwise
     */
    public static int setShortsUnordered(int address, byte[] bytes, int orderingCode) {
        try {
            INSTANCE.getMMIOManager()
                    .setArrayUnordered(address, bytes, RawMemoryType.SHORT, getByteOrdering(orderingCode));
            return MMIO_OK;
        } catch (Exception e) {
            LOGGER.error("can't set block", e);
            return MMIO_FAIL;
        }
    }

    /**
     * <p>
     * Gets a set of <code>short</code> values with putting values on specified endianness order. Returns the byte
     * array that contains the <code>short</code> values. If the values cannot be read, an empty byte array is
     * returned.
     * </p>
     * 
     * @param address the address of the memory
     * @param byteCount the number of bytes in the set
     * @param orderingCode the code of the byte order to be used
     * @return the byte array that contains the <code>short</code> values
     */
    public static byte[] getShortsUnordered(int address, int byteCount, int orderingCode) {
        try {
            // The byte count becomes an element count with integer division. For example, 7 bytes
            // asks for 3 shorts, and the odd trailing byte is never requested.
            byte[] arrayUnordered = INSTANCE.getMMIOManager().getArrayUnordered(address,
                    byteCount / RawMemoryType.SHORT.getSize(), RawMemoryType.SHORT, getByteOrdering(orderingCode));
            return Arrays.copyOf(arrayUnordered, arrayUnordered.length);
        } catch (Exception e) {
            LOGGER.error("can't get block", e);
            return new byte[0];
        }
    }

    /**
     * <p>
     * Sets a set of <code>int</code> values with putting values on specified endianness order. If values can be set,
     * this function will return 'MMIO_OK'. Otherwise, the function returns 'MMIO_FAIL'.
     * </p>
     * 
     * @param address the address of the memory
     * @param bytes the <code>int</code> values in the set
     * @param orderingCode the code of the byte order to be used
     * @return 'MMIO_OK' if values can be set, 'MMIO_FAIL' otherwise
     */
    public static int setIntsUnordered(int address, byte[] bytes, int orderingCode) {
        try {
            INSTANCE.getMMIOManager().setArrayUnordered(address, bytes, RawMemoryType.INT, getByteOrdering(orderingCode));
            return MMIO_OK;
        } catch (Exception e) {
            LOGGER.error("can't set block", e);
            return MMIO_FAIL;
        }
    }

    /**
     * <p>
     * Gets a set of <code>int</code> values with putting values on specified endianness order. Returns the byte array
     * that contains the <code>int</code> values. If the values cannot be read, an empty byte array is returned.
     * </p>
     * 
     * @param address the address of the memory
     * @param byteCount the number of bytes in the set
     * @param orderingCode the code of the byte order to be used
     * @return the byte array that contains the <code>int</code> values
     */
    public static byte[] getIntsUnordered(int address, int byteCount, int orderingCode) {
        try {
            // Same division by 4: 10 bytes asks for 2 ints, and the last 2 bytes are ignored.
            byte[] arrayUnordered = INSTANCE.getMMIOManager().getArrayUnordered(address,
                    byteCount / RawMemoryType.INT.getSize(), RawMemoryType.INT, getByteOrdering(orderingCode));
            return Arrays.copyOf(arrayUnordered, arrayUnordered.length);
        } catch (Exception e) {
            LOGGER.error("can't get block", e);
            return new byte[0];
        }
    }

    /**
     * <p>
     * The 'despatchMMIOEvent' function queues an event. Each event consists of a device identifier, a device specific
     * event identifier along with a value associated to the event.
     * </p>
     * 
     * @param deviceID the identifier of the device the event comes from
     * @param event the device specific event identifier
     * @param eventValue the value associated to the event
     */
    public static void despatchMMIOEvent(int deviceID, int event, int eventValue) {
        try {
            // The queue holds at most 100 events. When it is full, put blocks the native caller
            // until pollNextEvent takes one.
            INSTANCE.eventsQueue.put(new int[] { deviceID, event, eventValue });
        } catch (InterruptedException e) {
            // interrupted while waiting for room in the queue; the event is dropped and the
            // caller's interrupt status is kept
            Thread.currentThread().interrupt();
        }
    }

    /**
     * <p>
     * Wait for the next event from the emulator. The function is blocked (waiting) until a next event is received.
     * </p>
     * 
     * <p>
     * An event is specified by the device identifier the event is coming from, by an event code that is specific for
     * this device, and a value assigned to that event.
     * </p>
     * 
     * @return the event description (deviceId, eventCode, eventValue)
     */
    public static int[] pollNextEvent() {
        // A real event is always a three-element array {deviceID, event, eventValue}. A length of
        // 0 therefore identifies an interrupted wait.
        try {
            // will wait until a new event comes or thread is interrupted
            return INSTANCE.eventsQueue.take();
        } catch (InterruptedException e) {
            // never throw anything to the caller, just return an empty array
            return new int[0];
        }
    }

    /**
     * Takes an integer size and creates the corresponding 'RawMemoryType' instance.
     * 
     * @param size any integer specifying a memory type
     * 
     * @return the corresponding 'RawMemoryType' instance
     * @throws IllegalArgumentException if size does not correspond to any known memory type
     */
    private static RawMemoryType getRawMemoryType(int size) {
        // The keys are byte counts, not bit counts: 4 maps to INT, 32 is rejected.
        switch (size) {
        case BYTE_SIZE:
            return RawMemoryType.BYTE;
        case SHORT_SIZE:
            return RawMemoryType.SHORT;
        case INT_SIZE:
            return RawMemoryType.INT;
        default:
            // Never reaches native code directly; each public caller's catch turns it into
            // MMIO_FAIL or an empty array.
            throw new IllegalArgumentException("size does not correspond to any type");
        }
    }

    /**
     * Takes an integer code specifying the type of byte ordering and creates the corresponding 'ByteOrdering' instance.
     * 
     * @param code specified byte ordering type
     * 
     * @return the corresponding 'ByteOrdering' instance
     * @throws IllegalArgumentException if code does not correspond to any known byte ordering type
     */
    private static ByteOrdering getByteOrdering(int code) {
        switch (code) {
        case LITTLE_ENDIAN:
            return ByteOrdering.LITTLE;
        case BIG_ENDIAN:
            return ByteOrdering.BIG;
        case MIXED_ENDIAN:
            return ByteOrdering.MIXED;
        default:
            throw new IllegalArgumentException("code does not correspont to any type of byte ordering");
        }
    }
}
