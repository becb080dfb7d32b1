/*
 * Exposes the emulated ADC channels through static entry points that take integer handles and
 * return integer status codes. The constructor publishes the instance in a static field that every
 * static method reads, so an instance must be built, configured and started before any of them is
 * called. start builds one ADCChannel per configured channel and indexes it by id, configuration
 * and name. Opening a channel adds it to a map keyed by handle, and every later per-channel call
 * looks it up there, so an unopened or closed handle gives JAVACALL_FAIL or null.
 */
package com.sun.impngemulator.adc;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ADCBridge {

     private static final Logger LOGGER = Logger.getLogger(ADCBridge.class);

     private ADCConfiguration configuration;
     /**
      * Read by every static method without a null check; a second instance replaces the first.
      */
     private static ADCBridge INSTANCE;
     private Map<Integer, ADCChannel> channelsById = new HashMap<Integer, ADCChannel>();
     /**
      * A handle works with the per-handle entry points only from a successful open until
      * closeChannel removes it.
      */
     private Map<Integer, ADCChannel> openChannelsByHandle = new HashMap<Integer, ADCChannel>();
     /**
      * Keyed through ADCChannelConfiguration.hashCode and equals, which ignore id, name and
      * sampling interval. Two channels alike in converter, channel number, resolution and sampling
      * time therefore share one entry, and the later replaces the earlier.
      */
     private Map<ADCChannelConfiguration, ADCChannel> channelsByConfig = new HashMap<ADCChannelConfiguration, ADCChannel>();
     private Map<String, ADCChannel> channelsByName = new HashMap<String, ADCChannel>();

     private EventManagerSpi eventBridge;

     /**
      * All codes are zero or negative, so they never clash with a handle, which start numbers from
      * 0 upward.
      */
     private static final int JAVACALL_OK = 0;
     private static final int JAVACALL_FAIL = -1;
     private static final int JAVACALL_INVALID_ARGUMENT = -4;
     private static final int JAVACALL_WOULD_BLOCK = -5;
     private static final int JAVACALL_INVALID_STATE = -15;
     private static final int JAVACALL_BUSY = -20;


     public ADCBridge() {
	  INSTANCE = this;
     }

     public void setEventBridge(EventManagerSpi eventBridge) {
	  this.eventBridge = eventBridge;
     }

     /**
      * Handles follow the order of the configured list: the first channel gets 0, the second 1,
      * and so on. A channel with a negative id is reachable only by configuration or name. A
      * duplicate name leaves only the later channel reachable by name.
      */
     public void start() {
	  int handle = 0;
	  for (ADCChannelConfiguration channelConfiguration : configuration.getChannelConfigurations()) {
	       ADCChannel channel = new ADCChannel(channelConfiguration, eventBridge, handle++);
	       if (channelConfiguration.getId() >= 0) {
		    channelsById.put(channelConfiguration.getId(), channel);
	       }
	       channelsByConfig.put(channelConfiguration, channel);
	       channelsByName.put(channelConfiguration.getName(), channel);
	  }
     }

     /**
      * Only channels open at this moment have their executors shut down and their queues cleared.
      */
     public void stop() {
	  for (ADCChannel channel : openChannelsByHandle.values()) {
	       channel.stop();
	  }
     }

     public void setConfiguration(ADCConfiguration configuration) {
	  this.configuration = configuration;
     }
     
     public static ADCConfiguration getConfiguration() {
	  return INSTANCE.configuration;
     }

     /**
      * Gives 0 if no acquisition has been started on the channel.
      */
     public static int getNumberOfSamples(int handle) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       return channel.getNumberOfSamplesPerNotification();
	  }
	  return JAVACALL_FAIL;
     }

     public static Collection<ADCChannel> getChannels() {
	  return INSTANCE.channelsByConfig.values();
     }

     /**
      * The bytes are decoded as UTF-8 and must match a configured name exactly. An already open
      * channel gives JAVACALL_BUSY and an unknown name gives JAVACALL_FAIL.
      */
     public static int openChannelByName(byte[] u8name) {
	  String name;
	  try {
	       name = new String(u8name, "UTF-8");
	  } catch (UnsupportedEncodingException e) {
	       return JAVACALL_FAIL;
	  }
	  ADCChannel channel = INSTANCE.channelsByName.get(name);
	  if (channel != null) {
	       if (channel.open()) {
		    INSTANCE.openChannelsByHandle.put(channel.getHandle(),
			    channel);
		    return channel.getHandle();
	       } else {
		    return JAVACALL_BUSY;
	       }
	  }
	  return JAVACALL_FAIL;
     }

     /**
      * Any argument may be ADCChannelConfiguration.DEFAULT_VALUE (-1). samplingInterval plays no
      * part in finding the channel; it is only checked against the channel's minimum and, after
      * the open, written into the channel's shared configuration.
      */
     public static int openChannelByConfig(int converterNumber,
	       int channelNumber, int resolution, int samplingInterval,
	       int samplingTime) {
	  ADCChannelConfiguration config = new ADCChannelConfiguration(
		    converterNumber, channelNumber, resolution,
		    samplingInterval, samplingTime);
	  ADCChannel channel = null;
	  // The scan tests stored.equals(config), so the -1 fields of the request match any value.
	  // The last matching channel wins, because the loop does not break.
	  if (converterNumber == ADCChannelConfiguration.DEFAULT_VALUE ||
		  channelNumber == ADCChannelConfiguration.DEFAULT_VALUE ||
		  resolution == ADCChannelConfiguration.DEFAULT_VALUE ||
		  samplingTime == ADCChannelConfiguration.DEFAULT_VALUE) {
	       for (ADCChannel searchChannel : INSTANCE.channelsByConfig.values()) {
		    if (searchChannel.getConfiguration().equals(config)) {
			 channel = searchChannel;
		    }
	       }
	  } else {
	       // With no -1 field the request hashes like the stored configuration, so a map lookup
	       // finds an exact match. A -1 field would change the hash and miss, which is why the
	       // branch above scans instead.
	       channel = INSTANCE.channelsByConfig.get(config);
	  }
	  if (channel != null) {
	       // The check runs before open, so a rejected request leaves the channel free. Example:
	       // with a minimum of 100, a request of 50 gives JAVACALL_INVALID_ARGUMENT, while -1
	       // skips the check and keeps the configured interval.
	       if (samplingInterval != ADCChannelConfiguration.DEFAULT_VALUE
		       && samplingInterval < channel.getMinSamplingInterval()) {
		    return JAVACALL_INVALID_ARGUMENT;
	       }
	       if (channel.open()) {
		    if(samplingInterval != ADCChannelConfiguration.DEFAULT_VALUE){
			 channel.getConfiguration().setSamplingInterval(samplingInterval);
		    }
		    INSTANCE.openChannelsByHandle.put(channel.getHandle(),
			    channel);
		    return channel.getHandle();
	       } else {
		    return JAVACALL_BUSY;
	       }
	  }

	  return JAVACALL_FAIL;
     }

     /**
      * Only ids of 0 or more are indexed, so a negative id finds nothing.
      */
     public static int openChannelById(int id) {
	  ADCChannel channel = INSTANCE.channelsById.get(id);
	  if (channel != null && id >= 0) {
	       if (channel.open()) {
		    INSTANCE.openChannelsByHandle.put(channel.getHandle(),
			    channel);
		    return channel.getHandle();
	       } else {
		    return JAVACALL_BUSY;
	       }
	  }
	  return JAVACALL_FAIL;
     }

     /**
      * An unknown handle is ignored. The channel is dropped from the open map, then its tasks are
      * cancelled and it becomes free to open again.
      */
     public static void closeChannel(int handle) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.remove(handle);
	  if (channel != null) {
	       channel.close();
	  }
     }

     /**
      * Starts single-buffered acquisition and returns JAVACALL_WOULD_BLOCK. getValuesFinish later
      * stops acquisition and collects the samples. An acquisition that is already running gives
      * JAVACALL_INVALID_STATE.
      */
     public static int getValuesStart(int handle, int numberOfSamples) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       try {
		    channel.startAcquisition(numberOfSamples, false);
	       } catch (IllegalStateException e) {
		    return JAVACALL_INVALID_STATE;
	       }
	       return JAVACALL_WOULD_BLOCK;
	  }
	  return JAVACALL_FAIL;
     }

     public static int getValuesCancel(int handle) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       try {
		    channel.stopAquisition();
	       } catch (IllegalStateException e) {
		    return JAVACALL_INVALID_STATE;
	       }
	       return JAVACALL_OK;
	  }
	  return JAVACALL_FAIL;
     }

     /**
      * Drains up to one notification block, so the result is shorter when fewer samples were
      * taken. The IllegalStateException thrown when no acquisition is running is not caught here.
      */
     public static int[] getValuesFinish(int handle) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       channel.stopAquisition();
	       return channel.getSamplesPerNotification();
	  }
	  return null;
     }

     public static int startAcquisition(int handle, int samplesPerNotification, boolean doubleBuffering) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       try {
		    channel.startAcquisition(samplesPerNotification, doubleBuffering);
	       } catch (IllegalStateException e) {
		    return JAVACALL_INVALID_STATE;
	       }
	       return JAVACALL_OK;
	  }
	  return JAVACALL_FAIL;
     }

     public static int stopAcquisition(int handle) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       try {
		    channel.stopAquisition();
	       } catch (IllegalStateException e) {
		    return JAVACALL_INVALID_STATE;
	       }
	       return JAVACALL_OK;
	  }
	  return JAVACALL_FAIL;
     }
     
     /**
      * Does not stop acquisition. The array is empty when nothing is queued, and null only for an
      * unknown handle.
      */
     public static int[] readSamples(int handle, int numberOfSamples) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       return channel.getSamples(numberOfSamples);
	  }
	  return  null;
     }

     public static int startMonitoring(int handle, int low, int high) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       try {
		    channel.startMonitoring(low, high);
		    return JAVACALL_OK;
	       } catch (IllegalStateException e) {
		    return JAVACALL_INVALID_STATE;
	       }
	  }
	  return JAVACALL_FAIL;
     }

     public static int stopMonitoring(int handle) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       try {
		    channel.stopMonitoring();
		    return JAVACALL_OK;
	       } catch (IllegalStateException e) {
		    return JAVACALL_INVALID_STATE;
	       }
	  }
	  return JAVACALL_FAIL;
     }

     /**
      * The event is {state ordinal, value, 1}, or null when none is queued.
      */
     public static int[] getMonitoringEvent(int handle) {
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if (channel != null) {
	       return channel.getMonitoringEvent();
	  }
	  return null;
     }
     
     
     /**
      * Scans all configured channels, open or not, and returns the id of the first with that name;
      * that id may itself be negative.
      */
     public static int getIdFromU8Name(byte[] u8name){
	  try {		    
	       String name = new String(u8name, "UTF-8");
	       for(ADCChannel channel : INSTANCE.channelsByConfig.values()){
		    if(name.equals(channel.getName())){
			 return channel.getId();
		    }
	       }
	  } catch (UnsupportedEncodingException e) {
	       return JAVACALL_FAIL;
	  }
	  return JAVACALL_FAIL;
     }
     
     /**
      * A plain map lookup with no scan, so -1 fields do not act as wildcards here and
      * samplingInterval is ignored.
      */
     public static int getIdFromConfig(int converterNumber, int channelNumber, int resolution, int samplingInterval, int samplingTime){
	  ADCChannelConfiguration config = new ADCChannelConfiguration(converterNumber, channelNumber, resolution, samplingInterval, samplingTime);
	  ADCChannel channel = INSTANCE.channelsByConfig.get(config);
	  if(channel != null){
	       return channel.getId();
	  }
	  return JAVACALL_FAIL;
     }
     
     
     public static byte[] getU8Name(int handle){
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if(channel != null){
	       try {
		    return channel.getName().getBytes("UTF-8");
	       } catch (UnsupportedEncodingException e) {
		    return null;
	       }
	  }
	  return null;
     }

     /**
      * Returns JAVACALL_OK even when the configuration drops a value below the minimum.
      */
     public static int setSamplingInterval(int handle, int samplingInterval){
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if(channel != null){
	       channel.getConfiguration().setSamplingInterval(samplingInterval);
	       return JAVACALL_OK;
	  }
	  return JAVACALL_FAIL;
     }

     public static int getSamplingInterval(int handle){
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if(channel != null){
	       return channel.getSamplingInterval();
	  }
	  return JAVACALL_FAIL;
     }
     
     public static int getMinSamplingInterval(int handle){
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if(channel != null){
	       return channel.getMinSamplingInterval();
	  }
	  return JAVACALL_FAIL;
     }
     
     public static int getMinValue(int handle){
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if(channel != null){
	       return channel.getMinValue();
	  }
	  return JAVACALL_FAIL;
     }

     public static int getMaxValue(int handle){
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if(channel != null){
	       return channel.getMaxValue();
	  }
	  return JAVACALL_FAIL;
     }

     public static int getMVRef(int handle){
	  ADCChannel channel = INSTANCE.openChannelsByHandle.get(handle);
	  if(channel != null){
	       return channel.getMVRef();
	  }
	  return JAVACALL_FAIL;
     }
     
     /**
      * Joins the indexed ids with spaces in map iteration order, for example "0 2 5", or gives an
      * empty string when no channel has an id.
      */
     public static String getAdcList() {
	  
	  String result = "";
	  for (ADCChannel channel : INSTANCE.channelsById.values()) {
		if(channel.getId() >= 0) {
			if(result.length()>0) {
				result +=" ";
			}
			result += channel.getId();
		}
	}
	return result;
}


}
