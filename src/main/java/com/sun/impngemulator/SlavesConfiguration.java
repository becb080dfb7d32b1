/*
 * Holds the configured slaves keyed by handles it issues, and finds them by handle, id, name, or
 * bus and address.
 */
package com.sun.impngemulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class, that contains slaves configuration data.
 */
public class SlavesConfiguration {
    public static final int INVALID_HANDLE = 0;
    public static final int UNDEFINED_ID = -1;
    public static final int CONFIG_DEFAULT_VALUE = -1;

    /**
     * Static, so handles are unique across all configurations in the process. Starting at 1 keeps
     * INVALID_HANDLE (0) from ever being issued.
     */
    private static final AtomicInteger HANDLES_COUNTER = new AtomicInteger(1);

    /**
     * Map of all slaves available in there configuration.
     */
    private HashMap<Integer, Slave> slaves = new HashMap<Integer, Slave>();

    /**
     * Adding the same slave twice gives it a new handle and leaves it stored under both keys.
     */
    public void addSlave(Slave slave) {
        int handle = HANDLES_COUNTER.getAndIncrement();
        slave.setHandle(handle);
        slaves.put(handle, slave);
    }

    public int getSlaveCount() {
        return slaves.size();
    }

    public Slave[] getSlaves() {
        return slaves.values().toArray(new Slave[slaves.size()]);
    }

    public Slave getSlaveByHandle(int handle) {
        return slaves.get(handle);
    }

    /**
     * The id lookup and the name lookup both scan in HashMap order and return the first match.
     */
    public int getSlaveHandleById(int id) {
        for (Slave slave : slaves.values()) {
            if (slave.getId() == id) {
                return slave.getHandle();
            }
        }
        return SlavesConfiguration.INVALID_HANDLE;
    }

    public int getSlaveHandleByName(String name) {
        for (Slave slave : slaves.values()) {
            if (slave.getName().equals(name)) {
                return slave.getHandle();
            }
        }
        return SlavesConfiguration.INVALID_HANDLE;
    }

    public List<Integer> getSlaveHandlesByAddress(int bus, int slaveAddress) {
        ArrayList<Integer> handles = new ArrayList<Integer>();
        for (Slave slave : slaves.values()) {
            int address = slaveAddress;
            if (slave instanceof I2CSlave) {
                // I2C slaves compare only the low address-size bits. With an address size of 7 the
                // mask is 127, so a requested 200 matches a slave at 72.
                address &= (1 << ((I2CSlave) slave).getAddressSize()) - 1;
            }
            if (slave.getAddress() == address &&
                    (bus == CONFIG_DEFAULT_VALUE || bus == slave.getBusNumber())) {
                handles.add(slave.getHandle());
            }
        }

        return handles;
    }
}
