/*
 * Stand-in for the host emulator's interface of the I2C bus of emulated slave devices.
 */
package com.oracle.jme.toolkit.deviceaccess.i2c;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveBus;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;

import java.io.IOException;

public interface I2CSlaveBus extends SlaveBus {

    interface I2CSlaveIdentifier extends SlaveIdentifier {
    }

    void initialize(I2CSlaveIdentifier slave) throws IOException;

    void write(byte[] data, I2CSlaveIdentifier slave) throws IOException;

    /**
     * Reads length bytes from the slave into buf.
     */
    void read(byte[] buf, int length, I2CSlaveIdentifier slave) throws IOException;

    void close(I2CSlaveIdentifier slave) throws IOException;
}
