package com.sun.impngemulator.mmio;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Describes a Memory Mapped IO (MMIO) device. A MMIO device is refined further by its memory blocks
 * ({@link com.sun.impngemulator.mmio.RawMemory RawMemory}).
 * </p>
 */
public class MMIODevice {
    /**
     * Represents the undefined device ID.
     */
    public static final int UNDEFINED_ID = -1;
    private static final Logger LOGGER = Logger.getLogger(MMIODevice.class);

    /**
     * The id of the device.
     */
    private int id;
    /**
     * The name of the device.
     */
    private String name = "";
    /**
     * The byte ordering of the device.
     */
    private ByteOrdering byteOrdering;
    /**
     * Tells if the device supports event.
     */
    private boolean eventSupported;
    /**
     * Blocks keep insertion order. Neither nulls nor duplicate or overlapping blocks are rejected.
     */
    private List<RawMemory> rawMemoryBlocks = new ArrayList<RawMemory>();

    /**
     * A null name replaces the "" default. The ID is not checked against UNDEFINED_ID.
     */
    public MMIODevice(int id, String name, ByteOrdering byteOrdering, boolean eventSupported) {
        this.id = id;
        this.name = name;
        this.byteOrdering = byteOrdering;
        this.eventSupported = eventSupported;
        LOGGER.debug("MMIODevice " + name + " created.");
    }

    public void addRawMemory(RawMemory mem) {
        rawMemoryBlocks.add(mem);
    }

    /**
     * Gives the id of this <code>MMIODevice</code>.
     * 
     * @return the id of this <code>MMIODevice</code>
     */
    public int getId() {
        return id;
    }

    /**
     * Gives the name of this <code>MMIODevice</code>.
     * 
     * @return the name of this <code>MMIODevice</code>
     */
    public String getName() {
        return name;
    }

    /**
     * Gives the <code>ByteOrdering</code> of this <code>MMIODevice</code>.
     * 
     * @return the <code>ByteOrdering</code> of this <code>MMIODevice</code>
     */
    public ByteOrdering getByteOrdering() {
        return byteOrdering;
    }

    /**
     * Tells if the event is supported by this <code>MMIODevice</code>.
     * 
     * @return <code>true</code> the event is supported by this <code>MMIODevice</code>, <code>false</code> otherwise
     */
    public boolean getEventSupported() {
        return eventSupported;
    }

    /**
     * Returns the live list rather than a copy, so callers that add or remove entries change this
     * device's blocks.
     */
    public List<RawMemory> getRawMemoryBlocks() {
        return rawMemoryBlocks;
    }
}
