/*
 * Simulates one ADC channel whose samples come from a ValueSupplier and are taken on the channel's
 * own single-thread scheduler, one sample per sampling interval in microseconds. Acquisition puts
 * samples into a bounded queue and injects an event of type 0 with the handle when a notification
 * block fills. Monitoring compares each sample with an inclusive low/high window, and queues and
 * injects an event of type 1 only when the value crosses it. open and close gate exclusive use.
 * The start and stop methods for each activity throw IllegalStateException when called in the
 * wrong state. stop shuts the scheduler down for good.
 */
package com.sun.impngemulator.adc;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ADCChannel implements Comparable<ADCChannel> {

     // event types passed to the event bridge
     static final int ACQUISTION_EVENT_TYPE = 0;
     static final int MONITORING_EVENT_TYPE = 1;

     /**
      * Capacity of both queues. put blocks while a queue is full, and one thread runs every task
      * of the channel, so an undrained queue also stalls the other activity.
      */
     private static final int BUFFER_SIZE = 1000;
     private static final int DEFAULT_VALUE = 0;

     private State openState = OpenState.FREE;
     private State acquisitionState = AcquisitionState.FREE;
     /**
      * Starts as IN_RANGE, so the first out-of-range sample raises an event and a first in-range
      * sample raises none.
      */
     private State monitoringState = MonitoringState.IN_RANGE;

     private ADCChannelConfiguration config;

     private int samplesPerNotification;

     private ArrayBlockingQueue<Integer> acqusitionQueue = new ArrayBlockingQueue<Integer>(
	       BUFFER_SIZE);
     private ArrayBlockingQueue<int[]> monitoringQueue = new ArrayBlockingQueue<int[]>(
	       BUFFER_SIZE);

     private Runnable acquisitionRunnable = new AcquisitionRunnable();
     private DoubleBufferingAcquisitionRunnable doubleBufferingAcquisitionRunnable = new DoubleBufferingAcquisitionRunnable();
	 private Runnable monitoringRunnable = new MonitoringRunnable();


     private ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(
	       1);
     private ScheduledFuture<?> acquisitionScheduledFuture;
     private ScheduledFuture<?> monitoringScheduledFuture;

     /**
      * Must be set before acquisition or monitoring starts; the tasks call it on every tick
      * without a null check.
      */
     private ValueSupplier valueSupplier;
     private EventManagerSpi eventBridge;

     private int handle;

     private int low;
     private int high;
     
     /**
      * Only stored and returned; the sampling tasks read valueSupplier, not this field.
      */
     private int currentValue;
     
     ADCChannel(ADCChannelConfiguration config, EventManagerSpi eventBridge, int handle) {
	  this.config = config;
	  this.eventBridge = eventBridge;
	  this.handle = handle;
     }

     public void setValueSupplier(ValueSupplier valueSupplier) {
	  this.valueSupplier = valueSupplier;
     }

     public ValueSupplier getValueSupplier() {
	  return valueSupplier;
     }

     /**
      * A second open before close returns false, which the bridge reports as JAVACALL_BUSY.
      */
     public synchronized boolean open() {
	  if (openState == OpenState.BUSY) {
	       return false;
	  }
	  openState = OpenState.BUSY;
	  return true;
     }

     /**
      * Leaves both queues as they are; the next start call clears the queue it uses.
      */
     public synchronized void close() {
	  openState = OpenState.FREE;
	  stopMonitoring_();
	  stopAcquisition_();
     }

	/**
	 * shutdownNow cannot be undone, so the executor rejects any later start call on this channel.
	 */
	void stop() {
	    scheduledExecutor.shutdownNow();
	    acqusitionQueue.clear();
	    monitoringQueue.clear();
	}
     
     public void setCurrentValue(int currentValue){
	  this.currentValue = currentValue;
     }
     
     public int getCurrentValue(){
	  return currentValue;
     }

     
     public int getId(){
	  return config.getId();
     }
     
     public String getName() {
	  return config.getName();
     }

     public int getMinValue(){
	  return config.getMinValue();
     }

     public int getMaxValue(){
	  return config.getMaxValue();
     }

     public int getSamplingInterval(){
	  return config.getSamplingInterval();
     }

     public int getSamplingTime(){
	  return config.getSamplingTime();
     }

     public int getChannelNumber(){
	  return config.getChannelNumber();
     }

     public int getConverterNumber(){
	  return config.getConverterNumber();
     }

     public int getResolution(){
	  return config.getResolution();
     }

     public int getMVRef(){
	  return config.getMVRef();
     }

     public int getMinSamplingInterval(){
	  return config.getMinSamplingInterval();
     }
     
     public void setSamplePerNotification(int samplePerNotification) {
	  this.samplesPerNotification = samplePerNotification;
     }

     /**
      * The period is the sampling interval read at this moment, and the first sample is taken at
      * once. A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
      * Double buffering needs more than one sample per block; otherwise the plain task runs.
      */
     public synchronized void startAcquisition(int samplesPerNotification, boolean doubleBuffering) {
	  if (acquisitionState == AcquisitionState.BUSY) {
	       throw new IllegalStateException();
	  }
	  this.samplesPerNotification = samplesPerNotification;
	  acquisitionState = AcquisitionState.BUSY;
	  acqusitionQueue.clear();
	  if(doubleBuffering && samplesPerNotification > 1){
	       doubleBufferingAcquisitionRunnable.init();
	       acquisitionScheduledFuture = scheduledExecutor
		    .scheduleAtFixedRate(doubleBufferingAcquisitionRunnable, 0, config.getSamplingInterval(),
		    TimeUnit.MICROSECONDS);
	  }else{
	       acquisitionScheduledFuture = scheduledExecutor
		    .scheduleAtFixedRate(acquisitionRunnable, 0, config.getSamplingInterval(),
			    TimeUnit.MICROSECONDS);
	  }
     }

     public synchronized void stopAquisition() {
	  if (acquisitionScheduledFuture == null || acquisitionState == AcquisitionState.FREE) {
	       throw new IllegalStateException();
	  }
	  stopAcquisition_();
     }

     public int[] getSamplesPerNotification() {
	  return getSamples_(samplesPerNotification);
     }
     
     public int[] getSamples(int numberOfSamples) {
	  return getSamples_(numberOfSamples);
     }

     /**
      * The guard is the future, not a state field, so monitoring restarts only after
      * stopMonitoring or close clears it.
      */
     public synchronized void startMonitoring(int low, int high) {
	  if (monitoringScheduledFuture != null) {
	       throw new IllegalStateException();
	  }
	  this.low = low;
	  this.high = high;
	  monitoringState = MonitoringState.IN_RANGE;
	  monitoringQueue.clear();
	  monitoringScheduledFuture = scheduledExecutor.scheduleAtFixedRate(
		    monitoringRunnable, 0, config.getSamplingInterval(),
		    TimeUnit.MICROSECONDS);
     }

     public synchronized void stopMonitoring() {
	  if (monitoringScheduledFuture == null) {
	       throw new IllegalStateException();
	  }
	  stopMonitoring_();
     }

     public int[] getMonitoringEvent() {
	  return monitoringQueue.poll();
     }

     /**
      * drainTo removes samples in arrival order and stops at numberOfSamples or at an empty queue;
      * a count of zero or less gives an empty array.
      */
     private int[] getSamples_(int numberOfSamples) {
		List<Integer> list = new ArrayList<Integer>();
		acqusitionQueue.drainTo(list, numberOfSamples);
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

     int getHandle() {
	  return handle;
     }

     int getNumberOfSamplesPerNotification() {
	  return samplesPerNotification;
     }

     ADCChannelConfiguration getConfiguration() {
	  return config;
     }

     private void stopAcquisition_() {
	  if (acquisitionScheduledFuture != null) {
	       // cancel(true) interrupts a task blocked in put; the task catches the
	       // InterruptedException and prints it.
	       acquisitionScheduledFuture.cancel(true);
	       acquisitionScheduledFuture = null;
	       acquisitionState = AcquisitionState.FREE;
	  }
     }

     private void stopMonitoring_() {
	  if (monitoringScheduledFuture != null) {
	       monitoringScheduledFuture.cancel(true);
	       monitoringScheduledFuture = null;
	  }
     }


     private void notifyAboutAcquisition(int numberOfSamples) {
		eventBridge.injectAdcEvent(ACQUISTION_EVENT_TYPE, handle, numberOfSamples);
	}

     private void notifyAboutGettingAcrossBoundary() {
		eventBridge.injectAdcEvent(MONITORING_EVENT_TYPE, handle, 0);
	}

     @Override
     public String toString() {
	  return config.getName();
     }
     
     @Override
     public int compareTo(ADCChannel o) {
	  return getName().compareTo(o.getName());
     }

     /**
      * Declaration order fixes the ordinals written into monitoring events: OUT_OF_RANGE is 0 and
      * IN_RANGE is 1.
      */
     private enum MonitoringState implements State {
	  OUT_OF_RANGE, IN_RANGE
     }

     private enum OpenState implements State {
	  BUSY, FREE
     }

     private enum AcquisitionState implements State {
	  BUSY, FREE
     }

     public class AcquisitionRunnable implements Runnable {

	  @Override
	  public void run() {
	       try {
		    int value = valueSupplier.getValue();
		    acqusitionQueue.put(value);
		    // Uses the size of the whole queue, undrained samples included. With 4 per
		    // notification, events fire at sizes 4, 8, 12 and so on. A count of 0 makes the modulo
		    // throw ArithmeticException, which ends the periodic task.
		    if (acqusitionQueue.size() % samplesPerNotification == 0) {
			 notifyAboutAcquisition(samplesPerNotification);
		    }
	       } catch (InterruptedException e) {
		    e.printStackTrace();
	       }
	  }
     }

     public class DoubleBufferingAcquisitionRunnable implements Runnable {
	  
	  private int smallerPartSize;
	  private int largerPartSize;
	  private int counter; 
	  
	  
	  @Override
	  public void run() {
	       try {
		    int value = valueSupplier.getValue();
		    acqusitionQueue.put(value);
		    counter++;
		    // Example with N = 5: init gives a larger part of 3 and a smaller part of 2. At
		    // counter 3, 3 % 5 = 3 and 3 % 3 = 0, so 3 is reported. At counter 5 the remainder is
		    // 0, so 2 is reported and the counter restarts.
		    long reminder = counter % samplesPerNotification;
		    if (reminder == 0) {
			notifyAboutAcquisition(smallerPartSize);
			counter = 0;
		    }
		    else if (reminder % largerPartSize == 0) {
			notifyAboutAcquisition(largerPartSize);
		    }
	       } catch (InterruptedException e) {
		    e.printStackTrace();
	       }
	  }
	  
	  /**
	   * Must run before scheduling because run divides by largerPartSize, which is at least 1 when
	   * N exceeds 1. An even N splits equally, for example 4 into 2 and 2.
	   */
	  private void init(){
	       if(samplesPerNotification % 2 == 0){
		    this.largerPartSize = samplesPerNotification / 2;
		    this.smallerPartSize = samplesPerNotification / 2;
	       }else{
		    this.largerPartSize = (samplesPerNotification + 1) / 2;
		    this.smallerPartSize = (samplesPerNotification - 1) / 2;
	       }
	       counter = 0;
	  }
     }

     public class MonitoringRunnable implements Runnable {

	  @Override
	  public void run() {
	       try {
		    int nextValue = valueSupplier.getValue();
		    // Events are raised only on a crossing. Example with low 10 and high 20: 15 gives
		    // nothing, 25 queues {0, 25, 1}, 30 gives nothing, and 12 queues {1, 12, 1}.
		    if (nextValue >= low && nextValue <= high
			    || monitoringState == MonitoringState.OUT_OF_RANGE) {
			 if (nextValue >= low && nextValue <= high
				 && monitoringState != MonitoringState.IN_RANGE) {
			      monitoringState = MonitoringState.IN_RANGE;
			      monitoringQueue.put(new int[] {
				   MonitoringState.IN_RANGE.ordinal(), nextValue, 1 });
			      notifyAboutGettingAcrossBoundary();
			 }
		    } else {
			 monitoringState = MonitoringState.OUT_OF_RANGE;
			 monitoringQueue.put(new int[] {
			      MonitoringState.OUT_OF_RANGE.ordinal(), nextValue, 1 });
			 notifyAboutGettingAcrossBoundary();
		    }
	       } catch (InterruptedException e) {
		    e.printStackTrace();
	       }
	  }
     }

     interface State {
     }
}
