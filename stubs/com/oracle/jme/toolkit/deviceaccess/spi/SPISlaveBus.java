/*
 * Stand-in for the host emulator's interface of the SPI bus of emulated slave devices.
 */
package com.oracle.jme.toolkit.deviceaccess.spi;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveBus;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;

import java.io.IOException;

public interface SPISlaveBus extends SlaveBus {

    interface SPISlaveIdentifier extends SlaveIdentifier {
    }

    void initialize(SPISlaveIdentifier slave) throws IOException;

    /**
     * Writes the bytes to the slave and reads readLength bytes of its answer, starting at
     * readOffset of the transfer, into readBuf.
     */
    void writeAndRead(byte[] write, int readOffset, byte[] readBuf, int readLength,
            SPISlaveIdentifier slave) throws IOException;

    void close(SPISlaveIdentifier slave) throws IOException;
}
