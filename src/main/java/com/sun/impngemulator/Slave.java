package com.sun.impngemulator;

/**
 * The handle stays INVALID_HANDLE until SlavesConfiguration.addSlave assigns one.
 */
public class Slave {
    /**
     * An internal slave handle.
     */
    private int handle = SlavesConfiguration.INVALID_HANDLE;
    /**
     * A slave identifier.
     */
    private int id = SlavesConfiguration.UNDEFINED_ID;
    /**
     * A slave name.
     */
    private String name;
    /**
     * A bus number.
     */
    private int busNumber;
    /**
     *  A slave address.
     */
    private int address;
    /**
     * A flag, that identifies is transaction started for this slave.
     */
    private boolean isTransactionStarted;
    /**
     * A flag, that identifies is channel is open.
     */
    private boolean isOpen = false;

    
    public Slave() {
    }

    public int getHandle() {
        return handle;
    }

    public int getId() {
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

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    /**
     * SPIBridge treats this flag as ownership of its bus lock.
     */
    public boolean isTransactionStarted() {
        return isTransactionStarted;
    }

    public void setTransactionStarted(boolean isTransactionStarted) {
        this.isTransactionStarted = isTransactionStarted;
    }
    
    /**
      * Opens the channel and marks it as busy, or closes it.
      *
      * @param value true to open the channel, false to close it
      * @return false if the channel is already open, true otherwise
      */
     public synchronized boolean setOpen(boolean value) {
         // Synchronized so that two concurrent opens cannot both succeed. Closing always succeeds,
         // even when the slave is not open.
         if(value) {
             if(isOpen) {
                 return false;
             } 
             else {
                 isOpen = true;
                 return true;
             }
         }
         else {
             isOpen = false;
             return true;
         }
     }
}
