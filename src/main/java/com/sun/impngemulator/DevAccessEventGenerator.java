package com.sun.impngemulator;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The DevAccessEventGenerator interface.
 */
public interface DevAccessEventGenerator {

    /** Interface for the device access listeners. */
    interface DevAccessEventListener extends EventListener {

        public void devAccessEventOccured(DevAccessEvent evt);
    }

    /**
     * Represents a device access event.
     */
    class DevAccessEvent extends EventObject {

        private int handle;
        private byte[] data;
        private DevAccessEventType type;

        public DevAccessEvent(Object source) {
            super(source);
        }

        public void setSlaveHandle(int handle) {
            this.handle = handle;
        }

        /**
         * The array is stored as given, so later changes by the caller are visible through
         * getData.
         */
        public void setData(byte[] data) {
            this.data = data;
        }

        public void setType(DevAccessEventType type) {
            this.type = type;
        }

        public int getSlaveHandle() {
            return handle;
        }

        public byte[] getData() {
            return data;
        }

        public DevAccessEventType getType() {
            return type;
        }
    }

    /** Type of device access event. */
    enum DevAccessEventType {

        WRITE,
        READ
    }

    /** Adds a device access event listener. */
    void addDevAccessEventListener(DevAccessEventListener listener);

    /** Removes a device access event listener. */
    void removeDevAccessEventListener(DevAccessEventListener listener);
}
