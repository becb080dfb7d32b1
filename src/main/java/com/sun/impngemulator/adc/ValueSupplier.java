/*
 * Returns an int on demand; the ADC panel sets one on each channel.
 */
package com.sun.impngemulator.adc;

public interface ValueSupplier {

    public int getValue();
}
