/*
 * Thrown when a DACChannel operation is called in the wrong state, carrying that current state.
 */
package com.sun.impngemulator.dac;

public class DACChannelStateException extends IllegalStateException{

    private final DACChannelState state;

    public DACChannelStateException(DACChannelState state) {
        this.state = state;
    }

    public DACChannelState getState(){
        return state;
    }
}
