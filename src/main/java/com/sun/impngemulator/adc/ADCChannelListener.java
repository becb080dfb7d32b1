package com.sun.impngemulator.adc;

/**
 * It is used when configuration value changes and some operations should be done
 */
public interface ADCChannelListener {
     /**
      * Called after a new interval is stored. Values below the minimum never trigger it.
      */
     void samplingIntervalChanged();
}
