/*
 * Stand-in for the host emulator's emulated I2C slave devices (see SimulatedSlaveBus).
 */
package com.oracle.jme.toolkit.deviceaccess.i2c;

import com.oracle.jme.toolkit.deviceaccess.bus.SimulatedSlaveBus;

public class SimulatedI2CSlaveBus extends SimulatedSlaveBus implements I2CSlaveBus {

    public SimulatedI2CSlaveBus(String... slaveNames) {
        super("I2C", slaveNames);
    }

    public void initialize(I2CSlaveIdentifier slave) {
    }

    public void write(byte[] data, I2CSlaveIdentifier slave) {
        deliver(slave, data);
    }

    public void read(byte[] buf, int length, I2CSlaveIdentifier slave) {
        answer(slave, buf, 0, length);
    }

    public void close(I2CSlaveIdentifier slave) {
    }
}
