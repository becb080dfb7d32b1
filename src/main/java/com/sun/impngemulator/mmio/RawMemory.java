package com.sun.impngemulator.mmio;

/**
 * <p>
 * A named memory region of a <code>MMIODevice</code>: a register of a fixed-size type or a block
 * of bytes.
 * </p>
 */
public class RawMemory {

    private final String name;
    private final RawMemoryType type;
    private final int address;
    private final int size;

    /**
     * @param name the name of the region
     * @param type the type of the region
     * @param address the first address of the region
     * @param size the size of the region in bytes
     */
    public RawMemory(String name, RawMemoryType type, int address, int size) {
        this.name = name;
        this.type = type;
        this.address = address;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public RawMemoryType getType() {
        return type;
    }

    public int getAddress() {
        return address;
    }

    public int getSize() {
        return size;
    }

    /**
     * Tells if the whole range lies inside this region.
     * 
     * @param address the first address of the range
     * @param size the size of the range in bytes
     * @return <code>true</code> if every byte of the range belongs to this region
     */
    public boolean contains(int address, int size) {
        // Long arithmetic, so a range near Integer.MAX_VALUE can't wrap around.
        return address >= this.address
                && (long) address + size <= (long) this.address + this.size;
    }
}
