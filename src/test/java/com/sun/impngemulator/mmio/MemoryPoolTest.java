/*
 * Exercises MemoryPool, which reads and writes bytes only inside the regions added with addRegion,
 * and RawMemory.contains, which decides whether a start and a length fit in one block. The tests
 * fix four rules. Bytes that were never written read as zero. A returned array is apart from the
 * pool's bytes. A later region that overlaps earlier ones keeps their data and joins them into one
 * readable span. A range that touches any address outside every region throws
 * IllegalArgumentException.
 */
package com.sun.impngemulator.mmio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Memory pool regions and the range check of <code>RawMemory</code>.
 */
public class MemoryPoolTest {

    @Test
    public void subRangeWriteIsReadBackAmidZerosAndReadsAreCopies() {
        MemoryPool pool = new MemoryPool();
        pool.addRegion(0x100, 8);
        pool.setData(0x102, new byte[] {1, 2});

        // The region is 0x100..0x107, so reading 0x101..0x104 gives the unwritten 0x101, the two
        // written bytes and the unwritten 0x104.
        byte[] data = pool.getData(0x101, 4);
        assertArrayEquals(new byte[] {0, 1, 2, 0}, data);
        // Changing the returned array must leave the pool's byte at 0x102 at 1.
        data[1] = 9;
        assertArrayEquals(new byte[] {1}, pool.getData(0x102, 1));
    }

    @Test
    public void overlappingRegionsShareBytesAndKeepWrittenData() {
        MemoryPool pool = new MemoryPool();
        pool.addRegion(0, 4);
        pool.addRegion(8, 4);
        pool.setData(1, new byte[] {1});
        pool.setData(9, new byte[] {9});
        // Bridges both regions: their bytes survive and are seen through the new region.
        pool.addRegion(2, 8);
        // The new region covers 2..9 and fills the gap 4..7, so getData(0, 12) can span all three
        // regions.
        pool.setData(3, new byte[] {3});

        assertArrayEquals(new byte[] {0, 1, 0, 3, 0, 0, 0, 0, 0, 9, 0, 0}, pool.getData(0, 12));
    }

    @Test
    public void rangesOutsideEveryRegionAreRejected() {
        final MemoryPool pool = new MemoryPool();
        pool.addRegion(0x10, 4);
        pool.addRegion(0x20, 4);

        assertThrows(IllegalArgumentException.class, () -> pool.getData(0x00, 1));
        // 0x12 plus 4 bytes runs to 0x15, past the first region's last byte at 0x13.
        assertThrows(IllegalArgumentException.class, () -> pool.getData(0x12, 4));
        // 0x18 lies in the gap between the two regions.
        assertThrows(IllegalArgumentException.class, () -> pool.getData(0x18, 1));
        // Two bytes written at 0x23 would reach 0x24, one past the second region.
        assertThrows(IllegalArgumentException.class, () -> pool.setData(0x23, new byte[2]));
    }

    @Test
    public void rawMemoryContainsOnlyWholeRangesInside() {
        RawMemory memory = new RawMemory("reg", RawMemoryType.INT, 0x10, 4);
        assertTrue(memory.contains(0x10, 4));
        assertTrue(memory.contains(0x13, 1));
        // 0x0F..0x10 starts one byte early, and 0x13..0x14 ends one byte late.
        assertFalse(memory.contains(0x0F, 2));
        assertFalse(memory.contains(0x13, 2));

        // 0x7FFFFFF0 + 0x20 is 0x80000010, beyond Integer.MAX_VALUE, so this range must be refused
        // even though its start lies inside the block.
        RawMemory top = new RawMemory("top", RawMemoryType.BLOCK, 0x7FFFFF00, 0xFF);
        // The range end wraps around as an int.
        assertFalse(top.contains(0x7FFFFFF0, 0x20));
    }
}
