/*
 * Adds an address size that I2CBridge.getSlaveHandleByConfig matches when opening.
 */
package com.sun.impngemulator;

public class I2CSlave extends Slave {
    private int addressSize;


    public int getAddressSize() {
        return addressSize;
    }

   
    public void setAddressSize(int addressSize) {
        this.addressSize = addressSize;
    }


}
