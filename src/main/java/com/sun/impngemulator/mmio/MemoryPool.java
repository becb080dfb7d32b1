package com.sun.impngemulator.mmio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * Backs the memory regions that the MMIO handler does not serve. Any sub-range of a region can be
 * read and written; regions that overlap share their bytes. Device threads and the event thread
 * both use it, so every method is synchronized.
 * </p>
 */
public class MemoryPool {

    /**
     * Disjoint segments keyed by first address. Overlapping regions are merged into one segment.
     */
    private final TreeMap<Integer, byte[]> segments = new TreeMap<Integer, byte[]>();

    /**
     * Adds a zero-filled region. Bytes already held by overlapping regions are kept. A region of
     * size 0 or less is ignored.
     * 
     * @param address the first address of the region
     * @param size the size of the region in bytes
     */
    public synchronized void addRegion(int address, int size) {
        if (size <= 0) {
            return;
        }
        long start = address;
        long end = start + size;
        List<Map.Entry<Integer, byte[]>> overlapping = new ArrayList<Map.Entry<Integer, byte[]>>();
        // Sorted and disjoint, so one pass finds every segment the widened range overlaps.
        for (Map.Entry<Integer, byte[]> segment : segments.entrySet()) {
            long segmentStart = segment.getKey();
            long segmentEnd = segmentStart + segment.getValue().length;
            if (segmentStart < end && start < segmentEnd) {
                overlapping.add(segment);
                start = Math.min(start, segmentStart);
                end = Math.max(end, segmentEnd);
            }
        }
        byte[] merged = new byte[(int) (end - start)];
        for (Map.Entry<Integer, byte[]> segment : overlapping) {
            byte[] data = segment.getValue();
            System.arraycopy(data, 0, merged, (int) (segment.getKey() - start), data.length);
        }
        for (Map.Entry<Integer, byte[]> segment : overlapping) {
            segments.remove(segment.getKey());
        }
        segments.put((int) start, merged);
    }

    /**
     * Reads a range that lies inside one region, or inside regions that overlap.
     * 
     * @param address the first address of the range
     * @param size the number of bytes to read
     * @return a copy of the bytes
     * @throws IllegalArgumentException if the range is not inside a region
     */
    public synchronized byte[] getData(int address, int size) {
        Map.Entry<Integer, byte[]> segment = findSegment(address, size);
        int offset = address - segment.getKey();
        return Arrays.copyOfRange(segment.getValue(), offset, offset + size);
    }

    /**
     * Writes a range that lies inside one region, or inside regions that overlap.
     * 
     * @param address the first address of the range
     * @param data the bytes to write
     * @throws IllegalArgumentException if the range is not inside a region
     */
    public synchronized void setData(int address, byte[] data) {
        Map.Entry<Integer, byte[]> segment = findSegment(address, data.length);
        System.arraycopy(data, 0, segment.getValue(), address - segment.getKey(), data.length);
    }

    /**
     * Only the segment starting at or below the address can hold the range, as segments are
     * disjoint.
     */
    private Map.Entry<Integer, byte[]> findSegment(int address, int size) {
        Map.Entry<Integer, byte[]> segment = segments.floorEntry(address);
        if (segment == null
                || (long) address + size > (long) segment.getKey() + segment.getValue().length) {
            throw new IllegalArgumentException("No memory region holds " + size
                    + " bytes at address 0x" + Integer.toHexString(address));
        }
        return segment;
    }
}
