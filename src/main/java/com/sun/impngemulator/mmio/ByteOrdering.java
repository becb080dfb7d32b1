package com.sun.impngemulator.mmio;

/**
 * Byte ordering of a <code>MMIODevice</code>. The constant name is shown as is in the MMIO
 * properties panel.
 */
public enum ByteOrdering {
    LITTLE,
    BIG,
    MIXED
}
