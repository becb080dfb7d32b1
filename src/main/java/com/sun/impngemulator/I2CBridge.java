/*
 * Static entry points reach the slave configuration held by INSTANCE, the most recently
 * constructed bridge, so a bridge must be constructed before any static method runs. Opening a
 * slave by id, name or bus address marks it open and asks the optional I2CSlaveBus to initialize
 * it. Writes and reads are forwarded to that bus and, when it returns normally, reported as
 * device-access events. Transactions are tracked twice: per bus number in lockedBuses and per
 * slave through its transaction-started flag. If no bus is set, each call skips the bus step.
 */
package com.sun.impngemulator;

import com.oracle.jme.toolkit.deviceaccess.i2c.I2CSlaveBus;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/**
 * I2C emulation bridge. Uses a bus implementation to report application
 * access to I2C slaves.
 */
public class I2CBridge extends SlavesBridge {
    
    /** Instance used by the static methods */
    private static I2CBridge INSTANCE;
    /** Extended API implementer   */
    private I2CSlaveBus bus;

    /**
     * Bus numbers with an open transaction; beginTransaction adds, endTransaction removes, and
     * isBusBusy reads this set.
     */
    private HashSet<Integer> lockedBuses = new HashSet<Integer>();

    /**
     * Both codes are -1, so callers can only tell them apart by which method returned the value.
     */
    private static final int TRANSACTION_ERROR = -1;
    private static final int BUSY = -1;
    
    /** Creates an I2C bridge and stores a reference to it */
    public I2CBridge() {
        // Each new bridge replaces the reference every static method goes through.
        INSTANCE = this;
    }
    
    /**
     * Register an implementation of bus. This bus will be called
     * on slave application state changes. Implementation is allowed to throw
     * the IOException if intializing slave on it's side failed.
     * @param bus bus implementation
     */
    public void setBus(I2CSlaveBus bus) {
        // May be null; every caller checks for null and then skips its bus call.
        this.bus = bus; 
    }

    /**
     * Returns the currently set implementation of slave bus to report about 
     * application's usage of particular slave devices
     * @return instance of object that handles application API requests
     */
    public I2CSlaveBus getBus() {
        return bus;
    }
    
    /**
     * Used for native API validation
     * @param handle proposed handle to validate
     * @return true if such handle exists in configuration
     */
    public static boolean isValidHandle(int handle) {
        // Only checks that the handle resolves to a slave; open and transaction state are not
        // consulted.
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(handle);
        if (slave == null) {
            return false;
        }
       
        return true;
    }
    
    /**
     * Negative ids are refused before the configuration is consulted. An unknown id returns
     * INVALID_HANDLE without opening anything; a known one is marked open and initialized on the
     * bus.
     */
    public static int getSlaveHandleById(int id) {
        if(id < 0) {
            return SlavesConfiguration.INVALID_HANDLE;
        }
        
        int slaveHandle = INSTANCE.getConfiguration().getSlaveHandleById(id);
        
        if(slaveHandle != SlavesConfiguration.INVALID_HANDLE) {
            Slave slave = INSTANCE.getConfiguration()
            .getSlaveByHandle(slaveHandle);

            if(slave!=null) {
                
                // A false result refuses the open; BUSY comes back and the bus is never told.
                boolean opened = slave.setOpen(true);
                
                if(!opened) {
                    return BUSY;
                }
            
                I2CSlaveBus.I2CSlaveIdentifier identifier = new I2CSlaveIdentifierImpl(
                        slave.getId(),
                        slave.getName(),
                        slave.getBusNumber(),
                        slave.getAddress());

                I2CSlaveBus bus = INSTANCE.getBus();

                if(bus != null) {
                    // Initialization failures are printed and swallowed, so the slave stays marked
                    // open and its handle is still returned.
                    try {
                        bus.initialize(identifier);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }            
        }
        return slaveHandle;
    }

    /**
     * Same steps as the id lookup, without the negative check; when the handle resolves to no
     * slave, the configuration's value is returned as is and nothing is opened.
     */
    public static int getSlaveHandleByName(String name){
        int slaveHandle = INSTANCE.getConfiguration()
            .getSlaveHandleByName(name);
        
        Slave slave = INSTANCE.getConfiguration()
            .getSlaveByHandle(slaveHandle);
        
        if(slave!=null) {
            boolean opened = slave.setOpen(true);
            if(!opened) {
                return BUSY;
            }
            I2CSlaveBus.I2CSlaveIdentifier identifier = new I2CSlaveIdentifierImpl(
                    slave.getId(),
                    slave.getName(),
                    slave.getBusNumber(),
                    slave.getAddress());
            I2CSlaveBus bus = INSTANCE.getBus();
            if(bus != null){
                try {
                    bus.initialize(identifier);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return slaveHandle;
    }
    
    /**
     * Takes the first handle at (busNumber, address) that is an I2CSlave with a matching address
     * size; CONFIG_DEFAULT_VALUE accepts any size. Example: slaves at bus 1, address 0x50 with
     * sizes 7 then 10; asking for 10 opens the second, asking with the default opens the first.
     */
    public static int getSlaveHandleByConfig(int busNumber, 
                                             int address, 
                                             int addressSize){
        
         List<Integer> slavesHandles = INSTANCE.getConfiguration()
            .getSlaveHandlesByAddress(busNumber, address);

         if(slavesHandles.size() == 0) {
             return SlavesConfiguration.INVALID_HANDLE;
         }

         for (int i = 0; i < slavesHandles.size(); i++) {
             Slave tmpSlave = INSTANCE.getConfiguration()
                 .getSlaveByHandle(slavesHandles.get(i));

             if(tmpSlave != null 
                         && tmpSlave instanceof I2CSlave
                         && (addressSize == SlavesConfiguration.CONFIG_DEFAULT_VALUE || addressSize == ((I2CSlave)tmpSlave).getAddressSize())) {
                 
                 I2CSlave slave = (I2CSlave)tmpSlave;
                 
                 boolean opened = slave.setOpen(true);
                 
                 // BUSY returns at once; later candidates at the same address are not tried.
                 if(!opened) {
                     
                      return BUSY;
                 }
                 

                 I2CSlaveBus.I2CSlaveIdentifier identifier = new I2CSlaveIdentifierImpl(
                          slave.getId(),
                          slave.getName(),
                          slave.getBusNumber(),
                          slave.getAddress());
                 
                 I2CSlaveBus bus = INSTANCE.getBus();
                 
                 if(bus != null){
                     try {
                         bus.initialize(identifier);
                     } catch (IOException e) {
                         e.printStackTrace();
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                  }
                  
                  // The handle from the configuration list is returned, not the slave id.
                  return slavesHandles.get(i);
              }
         }
        return SlavesConfiguration.INVALID_HANDLE;
    }
    
    
    /**
     * Unknown handles give UNDEFINED_ID rather than failing.
     */
    public static int getSlaveIdByHandle(int slaveHandle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(slaveHandle);
        if(slave != null) {
            return slave.getId();
        } else {
            return SlavesConfiguration.UNDEFINED_ID;
        }
    }
    
    public static String getSlaveNameByHandle(int slaveHandle) {
        Slave slave = INSTANCE.getConfiguration().getSlaveByHandle(slaveHandle);
        if(slave != null) {
            return slave.getName();
        } else {
            return null;
        }
    }
    
    /**
     * Fails with TRANSACTION_ERROR for unknown or non-I2C handles and for a slave already in a
     * transaction. Otherwise returns the slave's bus number.
     */
    public static int beginTransaction(int slaveHandle) {
        
        Slave tmpSlave = INSTANCE.getConfiguration()
                .getSlaveByHandle(slaveHandle);
        
        if(tmpSlave != null && tmpSlave instanceof I2CSlave) {
            I2CSlave sl = (I2CSlave)tmpSlave;
            
            if(sl.isTransactionStarted()) {
                return TRANSACTION_ERROR;
            }
            
            int busNumber = sl.getBusNumber();
            
            // When another slave holds the bus, its number is returned as on success, but this
            // slave's flag stays unset; isBusBusy then reports true for it.
            if(INSTANCE.lockedBuses.contains(busNumber)) {
                return busNumber;
            }
            
            INSTANCE.lockedBuses.add(busNumber);
            sl.setTransactionStarted(true);
            
            return busNumber;
            
        } else {
            return TRANSACTION_ERROR;
        }
        
    }
    
    /**
     * Only a slave whose transaction flag is set can end; it then unlocks its bus and clears the
     * flag, returning the bus number.
     */
    public static int endTransaction(int slaveHandle) {
        Slave tmpSlave = INSTANCE.getConfiguration()
                .getSlaveByHandle(slaveHandle);

        if(tmpSlave != null && tmpSlave instanceof I2CSlave) {
            I2CSlave sl = (I2CSlave)tmpSlave;

            if(!sl.isTransactionStarted()) {
                return TRANSACTION_ERROR;
            }

            int busNumber = sl.getBusNumber();

            INSTANCE.lockedBuses.remove(busNumber);
            sl.setTransactionStarted(false);

            return busNumber;

        } else {
            return TRANSACTION_ERROR;
        }
    }
    
    /**
     * True only when the slave's bus is locked and this slave is not the one that started the
     * transaction; unknown handles give false.
     */
    public static boolean isBusBusy(int slaveHandle) {
        Slave tmpSlave = INSTANCE.getConfiguration()
                .getSlaveByHandle(slaveHandle);

        if(tmpSlave != null && tmpSlave instanceof I2CSlave) {
            
                int busNumber = ((I2CSlave)tmpSlave).getBusNumber();
                boolean isTransactionOwner = 
                        ((I2CSlave)tmpSlave).isTransactionStarted();
                
                if(INSTANCE.lockedBuses.contains(busNumber) 
                        && !isTransactionOwner) {
                    
                    return true;
                }
            }
        
        return false;
    }
    
    /**
     * Writes data to the slave through the bus implementer
     * @param slaveHandle the identifier of a slave that is initialized
     * @param data the written data
     */
    public static void write(int slaveHandle, byte[] data) {
        // Unknown or non-I2C handles, or no bus, make this a silent no-op with no event.
        Slave tmpSlave = INSTANCE.getConfiguration()
                .getSlaveByHandle(slaveHandle);

        if(tmpSlave != null && tmpSlave instanceof I2CSlave) {
            
            I2CSlave slave = (I2CSlave)tmpSlave;
            
            

                I2CSlaveBus.I2CSlaveIdentifier identifier = new I2CSlaveIdentifierImpl(
                        slave.getId(),
                        slave.getName(),
                        slave.getBusNumber(),
                        slave.getAddress());

                I2CSlaveBus bus = INSTANCE.getBus();
                if(bus != null) {
                    try {
                        // Only IOException is caught here; any other exception from the bus
                        // propagates to the caller.
                        bus.write(data, identifier);
                        
                        // Reached only after bus.write returns normally, so failed writes produce
                        // no event; the event carries the caller's array itself.
                        DevAccessEventGenerator.DevAccessEvent devEvent = new DevAccessEventGenerator.DevAccessEvent(INSTANCE);
                        devEvent.setSlaveHandle(slaveHandle);
                        devEvent.setData(data);
                        devEvent.setType(DevAccessEventGenerator.DevAccessEventType.WRITE);
                        INSTANCE.fireDevAccessEvent(devEvent);
                    } catch (IOException e) {
                         e.printStackTrace();
                    }
                }
            }
        }
    
    /**
     * Reads data from the slave through the bus implementer
     * @param slaveHandle the identifier of a slave that is initialized
     * @param length - number of bytes to be read
     * @return bytes to be received
     */
    public static byte[] read(int slaveHandle, int length) {
        // Allocated before the lookup and always returned, so an unknown handle, a missing bus or
        // a failed read yields length zero bytes; a negative length throws
        // NegativeArraySizeException here.
        byte[] res = new byte[length];
        Slave tmpSlave = INSTANCE.getConfiguration()
            .getSlaveByHandle(slaveHandle);

        if(tmpSlave != null && tmpSlave instanceof I2CSlave) {
            
            I2CSlave slave = (I2CSlave)tmpSlave;


            I2CSlaveBus.I2CSlaveIdentifier identifier = new I2CSlaveIdentifierImpl(
                    slave.getId(),
                    slave.getName(),
                    slave.getBusNumber(),
                    slave.getAddress());

            I2CSlaveBus bus = INSTANCE.getBus();
            if(bus != null) {
                try {
                    bus.read(res, length, identifier);
                    
                    DevAccessEventGenerator.DevAccessEvent devEvent = new DevAccessEventGenerator.DevAccessEvent(INSTANCE);
                    devEvent.setSlaveHandle(slaveHandle);
                    // The event holds the same array returned to the caller.
                    devEvent.setData(res);
                    devEvent.setType(DevAccessEventGenerator.DevAccessEventType.READ);
                    INSTANCE.fireDevAccessEvent(devEvent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }
    
    /**
     * Marks the slave as closed and notifies the bus
     * @param slaveHandle the identifier of a slave that is initialized
     */
    public static void close(int slaveHandle) {
        Slave tmpSlave = INSTANCE.getConfiguration()
                .getSlaveByHandle(slaveHandle);
      
        if(tmpSlave != null && tmpSlave instanceof I2CSlave) {
            
            I2CSlave slave = (I2CSlave)tmpSlave;
            
            // Marked closed before the bus is notified, so the slave is closed even if bus.close
            // throws. The transaction flag and lockedBuses are left untouched.
            slave.setOpen(false);
                
            I2CSlaveBus.I2CSlaveIdentifier identifier = new I2CSlaveIdentifierImpl(
                    slave.getId(),
                    slave.getName(),
                    slave.getBusNumber(),
                    slave.getAddress());
                    
            I2CSlaveBus bus = INSTANCE.getBus();
            if(bus != null) {
                try {
                    bus.close(identifier);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /** Returns space separated ids of all configured slaves */
    public static String getI2cList() {
        // Each id adds at least one character, so a non-empty result means a delimiter is needed;
        // ids 3, 7 and 12 give "3 7 12", and no slaves give "".
        String res = "";
        Slave[] slavesList = INSTANCE.getConfiguration().getSlaves();
        for (Slave slave : slavesList) {
            if (res.length() > 0) {//Need delimiter
                res += " ";
            }
            res += slave.getId();
        }

        return res;
    }
    
    /**
     * Value holder handed to the bus; a fresh one is built from the slave's current fields on
     * every call, so the bus receives a different object each time.
     */
    public static class I2CSlaveIdentifierImpl implements I2CSlaveBus.I2CSlaveIdentifier {
        
        private int id;
        private String name;
        private int busNumber;
        private int address;
        
        public I2CSlaveIdentifierImpl(
                int id, 
                String name, 
                int busNumber, 
                int address) {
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
        
        /**
         * Return the I2C bus number associated to the I2C slave.
         * @return the I2C bus number displayed on board.
         */
        public int getBusNumber() {
            return busNumber;
        }
        
        /**
         * Return the I2C address of the slave.
         * @return the I2C address used to access to the slave.
         */
        public int getAddress() {
            return address;
        }
        
        
    }
    
}
