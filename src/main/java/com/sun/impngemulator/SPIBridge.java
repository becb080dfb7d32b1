/*
 * Exposes configured SPI slaves to static callers through handles. A lookup method opens a slave,
 * returning BUSY if it is already open, and initializes it on the SPISlaveBus. writeAndRead moves
 * data and fires WRITE then READ access events, and close releases the slave. beginTransaction and
 * endTransaction lock a bus number in a shared set, and isBusBusy reports a lock held by another
 * slave. Every static method goes through INSTANCE, and bus exceptions are printed and swallowed,
 * so callers see only the returned value.
 */
package com.sun.impngemulator;

import com.oracle.jme.toolkit.deviceaccess.spi.SPISlaveBus;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

public class SPIBridge extends SlavesBridge {
    /**
     * Both codes are -1, apart from INVALID_HANDLE (0), so callers can tell a slave that is already
     * open (BUSY) or in a transaction from one that is unknown.
     */
    private static final int TRANSACTION_ERROR = -1;
    private static final int BUSY = -1;

    /**
     * Optional. When it is null, slaves are still opened, closed and locked, but no bus call is
     * made and writeAndRead returns an all-zero buffer.
     */
    private SPISlaveBus bus;
    /**
     * Bus numbers currently held by a transaction. Which slave holds each one is recorded on the
     * slave itself through its transaction flag.
     */
    private HashSet<Integer> lockedBuses = new HashSet<Integer>();

    /**
     * Set by the constructor, so a SPIBridge must be constructed before any static method runs,
     * and the most recently constructed one serves all of them.
     */
    private static SPIBridge INSTANCE;

    public SPIBridge() {
        INSTANCE = this;
    }

    public void setBus(SPISlaveBus bus) {
        this.bus = bus;
    }

    public SPISlaveBus getBus() {
        return bus;
    }

    public static boolean isValidHandle(int handle) {
        return INSTANCE.getConfiguration().getSlaveByHandle(handle) != null;
    }

    /**
     * Negative ids are rejected up front, which also stops UNDEFINED_ID (-1) from matching a slave
     * that has no id. On a match the slave is marked open before the bus is initialized. If
     * initialization throws, the slave stays open and the handle is still returned, so the caller
     * must still close it.
     */
    public static int getSlaveHandleById(int id) {
        if (id < 0) {
            return SlavesConfiguration.INVALID_HANDLE;
        }
        int handle = INSTANCE.getConfiguration().getSlaveHandleById(id);
        if (handle != SlavesConfiguration.INVALID_HANDLE) {
            Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
            if (slave != null) {
                // setOpen(true) is false only when the slave is already open, so a second open of
                // the same id yields BUSY until close is called.
                if (!slave.setOpen(true)) {
                    return BUSY;
                }
                SPISlaveBus.SPISlaveIdentifier identifier = new SPISlaveIdentifierImpl(slave.getId(),
                        slave.getName(),
                        slave.getBusNumber(),
                        slave.getAddress());
                if (INSTANCE.getBus() != null) {
                    try {
                        INSTANCE.getBus().initialize(identifier);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return handle;
    }

    /**
     * An unknown name gives INVALID_HANDLE (0). Handles are issued from 1, so getSlaveByHandle(0)
     * finds nothing and 0 is returned without opening anything.
     */
    public static int getSlaveHandleByName(String name) {
        int handle = INSTANCE.getConfiguration().getSlaveHandleByName(name);
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave != null) {
            if (!slave.setOpen(true)) {
                return BUSY;
            }
            SPISlaveBus.SPISlaveIdentifier identifier = new SPISlaveIdentifierImpl(slave.getId(),
                    slave.getName(),
                    slave.getBusNumber(),
                    slave.getAddress());
            if (INSTANCE.getBus() != null) {
                try {
                    INSTANCE.getBus().initialize(identifier);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return handle;
    }

    /**
     * Candidates are slaves whose address equals chipSelectIndex on the given bus, and a busNumber
     * of CONFIG_DEFAULT_VALUE matches any bus. wordSize and bitOrderingCode also act as wildcards
     * when they are CONFIG_DEFAULT_VALUE. For example, with candidate handles 3 and 5, where 3 is
     * not an SPISlave and 5 is an SPISlave of word length 8, a request with wordSize 8 and
     * bitOrderingCode -1 skips 3 and opens 5.
     */
    public static int getSlaveHandleByAddress(int busNumber, int chipSelectIndex,
                                              int wordSize, int bitOrderingCode) {
        List<Integer> handles = INSTANCE.getConfiguration().
                getSlaveHandlesByAddress(busNumber, chipSelectIndex);
        if (handles.size() == 0) {
            return SlavesConfiguration.INVALID_HANDLE;
        }
        for (int i = 0; i < handles.size(); i++) {
            Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handles.get(i));
            if (!(slave instanceof SPISlave)) {
                continue;
            }
            SPISlave spiSlave = (SPISlave) slave;
            if (wordSize != SlavesConfiguration.CONFIG_DEFAULT_VALUE &&
                    wordSize != spiSlave.getWordLength()) {
                continue;
            }
            if (bitOrderingCode != SlavesConfiguration.CONFIG_DEFAULT_VALUE &&
                    bitOrderingCode != spiSlave.getBitOrdering()) {
                continue;
            }
            // The first candidate that passes the filters decides the result. If it is already
            // open, the search stops with BUSY and later candidates are not tried.
            if (!spiSlave.setOpen(true)) {
                return BUSY;
            }
            SPISlaveBus.SPISlaveIdentifier identifier = new SPISlaveIdentifierImpl(spiSlave.getId(),
                    spiSlave.getName(),
                    spiSlave.getBusNumber(),
                    spiSlave.getAddress());
            if (INSTANCE.getBus() != null) {
                try {
                    INSTANCE.getBus().initialize(identifier);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return handles.get(i);
        }
        // Reached when candidates exist but none is an SPISlave matching the requested word size
        // and bit ordering.
        return SlavesConfiguration.INVALID_HANDLE;
    }

    public static int getSlaveIdByHandle(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave != null) {
            return slave.getId();
        }
        return SlavesConfiguration.UNDEFINED_ID;
    }

    public static String getSlaveNameByHandle(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave != null) {
            return slave.getName();
        }
        return null;
    }

    public static int getSlaveWordSizeByHandle(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave != null && slave instanceof SPISlave) {
            return ((SPISlave) slave).getWordLength();
        }
        // Unknown or non-SPI handles give 0 here and in getBitOrderingByHandle, not an error code.
        return 0;
    }

    public static int getBitOrderingByHandle(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave != null && slave instanceof SPISlave) {
            return ((SPISlave) slave).getBitOrdering();
        }
        return 0;
    }

    /**
     * The returned array is always readLength bytes long. It stays all zero for an unknown or
     * non-SPI handle, a missing bus or a failed transfer, and otherwise the bus fills it in place.
     */
    public static byte[] writeAndRead(int handle, byte[] write, int readOffset, int readLength) {
        byte[] readBuf = new byte[readLength];
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave == null || !(slave instanceof SPISlave)) {
            return readBuf;
        }
        SPISlaveBus.SPISlaveIdentifier identifier = new SPISlaveIdentifierImpl(slave.getId(),
                slave.getName(),
                slave.getBusNumber(),
                slave.getAddress());
        if (INSTANCE.getBus() != null) {
            try {
                INSTANCE.getBus().writeAndRead(write, readOffset, readBuf, readLength, identifier);
                // Events fire only after the bus call returns normally, the write event before the
                // read event. The caller's write array and the returned readBuf are passed to
                // setData as they are.
                DevAccessEventGenerator.DevAccessEvent wEvent =
                        new DevAccessEventGenerator.DevAccessEvent(INSTANCE);
                wEvent.setSlaveHandle(handle);
                wEvent.setData(write);
                wEvent.setType(DevAccessEventGenerator.DevAccessEventType.WRITE);
                INSTANCE.fireDevAccessEvent(wEvent);
                DevAccessEventGenerator.DevAccessEvent rEvent =
                        new DevAccessEventGenerator.DevAccessEvent(INSTANCE);
                rEvent.setSlaveHandle(handle);
                rEvent.setData(readBuf);
                rEvent.setType(DevAccessEventGenerator.DevAccessEventType.READ);
                INSTANCE.fireDevAccessEvent(rEvent);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return readBuf;
    }

    /**
     * The open flag is cleared before the bus close, so the slave can be reopened even if the bus
     * close throws. Unknown or non-SPI handles are ignored, and any transaction lock the slave
     * holds is left for endTransaction.
     */
    public static void close(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave == null || !(slave instanceof SPISlave)) {
            return;
        }
        slave.setOpen(false);
        SPISlaveBus.SPISlaveIdentifier identifier = new SPISlaveIdentifierImpl(slave.getId(),
                slave.getName(),
                slave.getBusNumber(),
                slave.getAddress());
        if (INSTANCE.getBus() != null) {
            try {
                INSTANCE.getBus().close(identifier);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bus number on success. It returns TRANSACTION_ERROR for an unknown or non-SPI
     * handle or for a slave already in a transaction. If another slave already holds the bus, the
     * bus number is still returned but this slave is not marked as owner, so isBusBusy stays true
     * for it and its endTransaction returns TRANSACTION_ERROR.
     */
    public static int beginTransaction(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave == null || !(slave instanceof SPISlave)) {
            return TRANSACTION_ERROR;
        }
        SPISlave spiSlave = (SPISlave) slave;
        if (spiSlave.isTransactionStarted()) {
            return TRANSACTION_ERROR;
        }
        int busNumber = spiSlave.getBusNumber();
        if (INSTANCE.lockedBuses.contains(busNumber)) {
            return busNumber;
        }
        INSTANCE.lockedBuses.add(busNumber);
        spiSlave.setTransactionStarted(true);
        return busNumber;
    }

    /**
     * Only the slave whose transaction flag is set can release the bus, and the lock set and the
     * flag are changed together.
     */
    public static int endTransaction(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave == null || !(slave instanceof SPISlave)) {
            return TRANSACTION_ERROR;
        }
        SPISlave spiSlave = (SPISlave) slave;
        if (!spiSlave.isTransactionStarted()) {
            return TRANSACTION_ERROR;
        }
        int busNumber = spiSlave.getBusNumber();
        INSTANCE.lockedBuses.remove(busNumber);
        spiSlave.setTransactionStarted(false);
        return busNumber;
    }

    /**
     * True only when the bus is locked by a transaction this slave does not own. Unknown or
     * non-SPI handles and unlocked buses give false.
     */
    public static boolean isBusBusy(int handle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave != null && slave instanceof SPISlave) {
            int busNumber = ((SPISlave) slave).getBusNumber();
            boolean isTransactionOwner = ((SPISlave) slave).isTransactionStarted();
            if (INSTANCE.lockedBuses.contains(busNumber) && !isTransactionOwner) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the ids of all slaves in the configuration with single spaces, for example "1 4 7" for
     * three slaves. The order follows the configuration's array, and an empty configuration gives
     * an empty string.
     */
    public static String getSpiList() {
        String result = "";
        for (Slave slave : INSTANCE.getConfiguration().getSlaves()) {
            if (result.length() > 0) {
                result += " ";
            }
            result += slave.getId();
        }

        return result;
    }

    /**
     * Holds a slave's id, name, bus number and address for the bus. A new one is built for each
     * bus call from the slave's current fields.
     */
    public static class SPISlaveIdentifierImpl implements SPISlaveBus.SPISlaveIdentifier {
        private int id;
        private String name;
        private int busNumber;
        private int address;

        public SPISlaveIdentifierImpl(int id, String name, int busNumber, int address) {
            this.id = id;
            this.name = name;
            this.busNumber = busNumber;
            this.address = address;
        }

        public int getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getBusNumber() {
            return busNumber;
        }

        public int getAddress() {
            return address;
        }
    }
}
