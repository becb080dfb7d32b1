/*
 * States of a DACChannel's output state machine, checked before each transition.
 */
package com.sun.impngemulator.dac;

public enum DACChannelState {
    SINGLE_VALUE, ACTIVE_VALUES_SETTING, PENDING_VALUES_SETTING,
    ACTIVE_CONVERSION;
}
