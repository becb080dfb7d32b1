/*
 * Callbacks a DACChannel fires after its name or sampling interval changes.
 */
package com.sun.impngemulator.dac;

public interface DACChannelListener {
    public void samplingIntervalChanged();

    public void nameChanged();
}
