/*
 * Holds the parameters of one ADC channel, either as a stored channel description or as a lookup
 * key built from a request. equals and hashCode use only converter number, channel number,
 * resolution and sampling time. equals treats a DEFAULT_VALUE field on the argument side as
 * matching anything, so a.equals(b) can hold while b.equals(a) does not. A new sampling interval
 * must pass a minimum check, after which registered listeners are told. The maximum value is
 * derived from resolution and minimum on first request and then kept.
 */
package com.sun.impngemulator.adc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ADCChannelConfiguration {
     
     
     public static final int DEFAULT_VALUE = -1;
     
     private int id;
     private String name;
     
     private int converterNumber;
     private int channelNumber;
     private int resolution;
     
     private int minSamplingInterval;
     private int samplingInterval;
     private int samplingTime;
     private int minValue;
     /**
      * Sentinel meaning "not yet computed"; getMaxValue replaces it on its first call.
      */
     private int maxValue = Integer.MIN_VALUE+1;
     private int mVRef;
     
     /**
      * Copy-on-write, so a listener may add or remove listeners during notification without a
      * ConcurrentModificationException.
      */
     private List<ADCChannelListener> listeners = new CopyOnWriteArrayList<ADCChannelListener>();
     
     
     public ADCChannelConfiguration(){
     }
     
     /**
      * Builds a lookup key; id, name, minimum value, minimum sampling interval and mVRef keep
      * their defaults.
      */
     public ADCChannelConfiguration(int converterNumber, int channelNumber, int resolution, int samplingInterval, int samplingTime){
	  this.converterNumber = converterNumber;
	  this.channelNumber = channelNumber;
	  this.resolution = resolution;
	  this.samplingInterval = samplingInterval;
	  this.samplingTime = samplingTime;
     }
     
     
     public void addChannelListener(ADCChannelListener listener){
	  listeners.add(listener);
     }

     public void removeChannelListener(ADCChannelListener listener){
	  listeners.remove(listener);
     }
     
     
     
     public int getId() {
	  return id;
     }


     public void setId(int id) {
	  this.id = id;
     }

     
     public int getMinSamplingInterval() {
	  return minSamplingInterval;
     }


     public void setMinSamplingInterval(int minSamplingInterval) {
	  this.minSamplingInterval = minSamplingInterval;
     }


     public int getConverterNumber() {
	  return converterNumber;
     }


     public void setConverterNumber(int converterNumber) {
	  this.converterNumber = converterNumber;
     }


     public int getChannelNumber() {
	  return channelNumber;
     }


     public void setChannelNumber(int channelNumber) {
	  this.channelNumber = channelNumber;
     }


     public int getResolution() {
	  return resolution;
     }


     public void setResolution(int resolution) {
	  this.resolution = resolution;
     }


     public int getSamplingInterval() {
	  return samplingInterval;
     }


     /**
      * A value below the minimum is dropped and no listener is called. With the minimum left at 0,
      * only negative values are dropped.
      */
     public void setSamplingInterval(int samplingInterval) {
	  if(samplingInterval >= getMinSamplingInterval()){	    
	       this.samplingInterval = samplingInterval;
	       for(ADCChannelListener listener : listeners){
		    listener.samplingIntervalChanged();
	       }
	  }
     }


     public int getSamplingTime() {
	  return samplingTime;
     }


     public void setSamplingTime(int samplingTime) {
	  this.samplingTime = samplingTime;
     }


     public String getName() {
	  return name;
     }


     public void setName(String name) {
	  this.name = name;
     }


     public int getMinValue() {
	  return minValue;
     }


     public void setMinValue(int minValue) {
	  this.minValue = minValue;
     }


     public int getMaxValue() {
	    if(maxValue == Integer.MIN_VALUE+1){
		  // 2 << (resolution - 1) equals 2 to the power of resolution. Example: resolution 10 with
		  // minValue 0 gives 1024 - 1 = 1023, and with minValue -512 gives 511. The result is
		  // cached, so later changes to resolution or minValue do not affect it.
		  maxValue = (2 << (resolution -1 )) + minValue - 1;	    
	       }
	  return maxValue;
     }

     public int getMVRef() {
	  return mVRef;
     }


     public void setMVRef(int mVRef) {
	  this.mVRef = mVRef;
     }


     
     /**
      * Covers the same four fields as equals, so matching configurations with no wildcard hash
      * alike. A key with a -1 field hashes differently and is found only by a linear scan.
      */
     @Override
     public int hashCode() {
	  final int prime = 31;
	  int result = 1;
	  result = prime * result + channelNumber;
	  result = prime * result + converterNumber;
	  result = prime * result + resolution;
	  result = prime * result + samplingTime;
	  return result;
     }

     @Override
     public boolean equals(Object obj) {
	  if (this == obj) {
	       return true;
	  }
	  if (obj == null) {
	       return false;
	  }
	  if (!(obj instanceof ADCChannelConfiguration)) {
	       return false;
	  }
	  ADCChannelConfiguration other = (ADCChannelConfiguration) obj;
	  // Only the argument's field is tested against DEFAULT_VALUE. A stored configuration passed
	  // as obj must match exactly, while a request passed as obj matches anything on its -1
	  // fields.
	  if (channelNumber != other.channelNumber && other.channelNumber != DEFAULT_VALUE ) {
	       return false;
	  }
	  if (converterNumber != other.converterNumber && other.converterNumber != DEFAULT_VALUE) {
	       return false;
	  }
	  if (resolution != other.resolution && other.resolution != DEFAULT_VALUE) {
	       return false;
	  }
	  if (samplingTime != other.samplingTime && other.samplingTime != DEFAULT_VALUE) {
	       return false;
	  }
	  return true;
     }
     
     @Override
     public String toString() {
	  return "ADCChannelConfiguration [id=" + id + ", converterNumber="
		    + converterNumber + ", channelNumber=" + channelNumber
		    + ", resolution=" + resolution + ", samplingInterval="
		    + samplingInterval + ", samplingTime=" + samplingTime
		    + ", name=" + name + ", min=" + minValue + ", max=" + maxValue + ", mVRef=" + mVRef
		    + "]";
     }
}
