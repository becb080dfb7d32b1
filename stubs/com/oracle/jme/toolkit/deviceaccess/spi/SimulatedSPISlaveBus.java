/*
 * Stand-in for the host emulator's emulated SPI slave devices (see SimulatedSlaveBus).
 */
package com.oracle.jme.toolkit.deviceaccess.spi;

import com.oracle.jme.toolkit.deviceaccess.bus.SimulatedSlaveBus;

public class SimulatedSPISlaveBus extends SimulatedSlaveBus implements SPISlaveBus {

    public SimulatedSPISlaveBus(String... slaveNames) {
        super("SPI", slaveNames);
    }

    public void initialize(SPISlaveIdentifier slave) {
    }

    public void writeAndRead(byte[] write, int readOffset, byte[] readBuf, int readLength,
            SPISlaveIdentifier slave) {
        deliver(slave, write);
        // As in a full-duplex transfer, the answer bytes before readOffset are passed over.
        answer(slave, new byte[readOffset], 0, readOffset);
        answer(slave, readBuf, 0, readLength);
    }

    public void close(SPISlaveIdentifier slave) {
    }
}
