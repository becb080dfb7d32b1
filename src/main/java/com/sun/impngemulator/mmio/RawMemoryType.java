package com.sun.impngemulator.mmio;

/**
 * Kind of a memory region of a <code>MMIODevice</code>. The configuration names the type in any
 * case, for example "int" or "Block".
 */
public enum RawMemoryType {
    BYTE(1),
    SHORT(2),
    INT(4),
    /**
     * A block has no fixed size; the size of each block region comes from the configuration.
     */
    BLOCK(0);

    private final int size;

    private RawMemoryType(int size) {
        this.size = size;
    }

    /**
     * Gives the size of a register of this type in bytes, 0 for <code>BLOCK</code>.
     * 
     * @return the size in bytes
     */
    public int getSize() {
        return size;
    }
}
