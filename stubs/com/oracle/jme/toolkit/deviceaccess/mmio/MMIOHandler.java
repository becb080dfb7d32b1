/*
 * Stand-in for the host emulator's MMIO device plug-ins. There are no plug-ins: no address is
 * served here, so every memory access is refused and the caller keeps the memory itself.
 */
package com.oracle.jme.toolkit.deviceaccess.mmio;

public class MMIOHandler {

    private MMIONotifier notifier;

    public void setMMIONotifier(MMIONotifier notifier) {
        this.notifier = notifier;
    }

    public void initialize(int deviceId) {
    }

    public void finalize(int deviceId) {
    }

    public byte[] getRawMemory(int address, int size) {
        throw new IllegalArgumentException("No plug-in serves address 0x" + Integer.toHexString(address));
    }

    public void setRawMemory(int address, byte[] data) {
        throw new IllegalArgumentException("No plug-in serves address 0x" + Integer.toHexString(address));
    }

    /**
     * Mixed endian keeps each 32-bit word as two 16-bit halves in the other order.
     */
    public byte[] mixedEndianToLittleEndian(int deviceId, byte[] data) {
        return swapHalfWords(data);
    }

    public byte[] littleEndianToMixedEndian(int deviceId, byte[] data) {
        return swapHalfWords(data);
    }

    private static byte[] swapHalfWords(byte[] data) {
        byte[] result = data.clone();
        for (int i = 0; i + 3 < data.length; i += 4) {
            result[i] = data[i + 2];
            result[i + 1] = data[i + 3];
            result[i + 2] = data[i];
            result[i + 3] = data[i + 1];
        }
        return result;
    }
}
