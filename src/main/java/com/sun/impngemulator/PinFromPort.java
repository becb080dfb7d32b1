package com.sun.impngemulator;

/**
 * This class serves as a data container relating pin that try to be close
 * to <pin> element from xml config file.
 */
public class PinFromPort implements Comparable<PinFromPort> {

    /**
     * Position of this pin within its port. After sorting, a lower order means a lower bit of the
     * port value.
     */
    private int order;

    private int pin_number;

    private int port_number;

    public void setOrder(String order) {
        this.order = Integer.parseInt(order);
    }

    int getOrder() {
        return order;
    }

    public void setPin_number(String pin_number) {
        this.pin_number = Integer.parseInt(pin_number);
    }

    public void setPort_number(String port_number) {
        this.port_number = Integer.parseInt(port_number);
    }

    int getPin_number() {
        return pin_number;
    }

    int getPort_number() {
        return port_number;
    }

    void setIntOrder(int order) {
        this.order = order;
    }

    /** Gives ordering to pin. */
    public int compareTo(PinFromPort other) {
        // Sorts ascending by order. Equal orders compare as 0, so their relative position after
        // sorting is not fixed.
        return (this.order - other.order);
    }

}
