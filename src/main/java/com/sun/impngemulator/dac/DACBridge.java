package com.sun.impngemulator.dac;

import com.sun.impngemulator.dac.configuration.DACChannelsConfiguration;
import com.sun.kvem.midp.EventBridge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static access to the configured DAC channels.
 */
public class DACBridge {
    /**
     * Status codes returned to the caller. DAC_FAIL is negative so it can't clash with a success
     * handle slot.
     */
    private static final int DAC_OK = 0;
    private static final int DAC_BUSY = 1;
    private static final int DAC_INVALID_STATE = 2;
    private static final int DAC_WOULD_BLOCK = 3;
    private static final int DAC_NO_DATA_AVAILABLE = 4;
    private static final int DAC_INVALID_ARGUMENT = 5;
    private static final int DAC_FAIL = -1;

    /**
     * Event type passed to injectDeviceAccessEvent for every DAC event.
     */
    private static final int EVENT_DAC = 9301;
    private static final Logger LOGGER = Logger.getLogger(DACBridge.class);

    private static DACBridge INSTANCE;
    private EventBridge eventBridge;

    private DACChannelsConfiguration channelsConfiguration;
    private Map<Integer, DACChannel> channelsById = new HashMap<Integer, DACChannel>();
    private Map<Integer, DACChannel> channelsByHandle = new HashMap<Integer, DACChannel>();


    public DACBridge() {
        // Every static method works through the most recently constructed bridge, so one must be
        // constructed before any of them is called.
        INSTANCE = this;
    }

    public void setEventManager(EventBridge eventBridge) {
        this.eventBridge = eventBridge;
    }


    /**
     * @param channelsConfiguration the DAC channels configuration to set
     */
    public void setChannelsConfiguration(DACChannelsConfiguration channelsConfiguration) {
        this.channelsConfiguration = channelsConfiguration;
    }

    /**
     * @return the current DAC channels configuration
     */
    public static DACChannelsConfiguration getConfiguration() {
        return INSTANCE.channelsConfiguration;
    }


    /**
     * Gets DAC channel by its identifier.
     *
     * @param id DAC channel ID
     * @return DAC channel
     */
    public static DACChannel getChannelById(int id) {
        return INSTANCE.channelsById.get(id);
    }


    /**
     * Gets DAC channel by its handle.
     *
     * @param handle DAC channel handle
     * @return DAC channel
     */
    public static DACChannel getChannelByHandle(int handle) {
        return INSTANCE.channelsByHandle.get(handle);
    }


    /**
     * Indexes the configured channels by id and by handle.
     */
    public void start() {
        // Must run after setChannelsConfiguration(); until then both lookup maps stay empty. A
        // later channel with the same id or handle replaces the earlier one.
        if (this.channelsConfiguration != null) {
            for (DACChannel dacChannel : this.channelsConfiguration.getChannels()) {
                // Channels whose id is -1 are indexed by handle only. So openById() can't reach
                // them and getDacList() leaves them out.
                if (dacChannel.getId() != DACChannel.UNDEFINED_ID) {
                    this.channelsById.put(dacChannel.getId(), dacChannel);
                }
                this.channelsByHandle.put(dacChannel.getHandle(), dacChannel);
            }
        }
    }

    /**
     * Open dac channel with the given channel handle
     *
     * @param handle The channel handle
     * @return dac status code
     */
    private static int openByHandle(int handle) {
        int status;

        // IllegalStateException becomes DAC_BUSY; any other exception becomes DAC_INVALID_STATE.
        try {
            getChannelByHandle(handle).open();
            status = DAC_OK;
        } catch (IllegalStateException e) {
            status = DAC_BUSY;
            LOGGER.error("can't open DAC channel with name = " + getChannelByHandle(handle).getName());
        } catch (Exception e) {
            status = DAC_INVALID_STATE;
            LOGGER.error("can't open DAC channel with handle = " + handle);
        }

        return status;
    }

    /**
     * Opens the DAC channel with the given identifier.
     *
     * @param channelId channel identifier
     * @return DAC status and handle
     */
    public static int[] openById(int channelId) {
        int retval;
        int[] status;

        // Negative ids are rejected before lookup; an unknown id also gives {DAC_FAIL}.
        if (channelId < 0) {
            return new int[] {DAC_FAIL};
        }

        DACChannel dc = getChannelById(channelId);

        if (dc == null) {
            return new int[] {DAC_FAIL};
        }

        retval = openByHandle(dc.getHandle());

        // Result shape shared by all open methods: {DAC_OK, handle} on success, a single status
        // otherwise. For example, opening the channel with handle 7 gives {0, 7}; a busy channel
        // gives {1}.
        if (retval == DAC_OK) {
            status = new int[2];
            status[0] = retval;
            status[1] = dc.getHandle();
        } else {
            status = new int[1];
            status[0] = retval;
            LOGGER.error("can't open DAC channel from config: can't open device");
        }

        return status;
    }


    /**
     * Opens the first configured DAC channel matching the given parameters.
     * A value of -1 for converter number, channel number or resolution matches any channel;
     * a sampling interval of -1 keeps the channel's interval.
     *
     * @param converterNumber number of converter
     * @param channelNumber number of channel
     * @param resolution resolution bits
     * @param samplingInterval sampling interval
     * @return DAC status and handle
     */
    public static int[] openFromConfig(int converterNumber, int channelNumber, int resolution, int samplingInterval) {
        int retval;
        int[] status;


        // The first matching channel in configuration order wins, and no later one is tried even
        // if opening it fails. With converterNumber -1, channelNumber 2 and resolution -1, the
        // first channel numbered 2 on any converter is picked.
        for (DACChannel dc : INSTANCE.channelsConfiguration.getChannels()) {
            if (((dc.getConverterNumber() == converterNumber) || (converterNumber == -1)) &&
                ((dc.getChannelNumber() == channelNumber) || (channelNumber == -1)) &&
                ((dc.getResolution() == resolution) || (resolution == -1))) {

                if (samplingInterval != -1) {
                    // A too-short interval returns {DAC_INVALID_ARGUMENT} without opening. An
                    // accepted interval is stored on the channel before open, and stays even if
                    // the open fails.
                    if (samplingInterval < dc.getMinimumSamplingInterval()) {
                        return new int[]{DAC_INVALID_ARGUMENT};
                    }
                    dc.setSamplingInterval(samplingInterval);
                }
                retval = openByHandle(dc.getHandle());

                if (retval == DAC_OK) {
                    status = new int[2];
                    status[0] = retval;
                    status[1] = dc.getHandle();
                } else {
                    status = new int[1];
                    status[0] = retval;
                    LOGGER.error("can't open DAC channel from config: can't open device");
                }
                return status;
            }
        }
        LOGGER.error("can't open DAC channel from config: device is not found");
        return new int[] {DAC_FAIL};
    }


    /**
     * Opens the DAC channel with the given name.
     *
     * @param channelNameArray UTF-8 encoded channel name
     * @return DAC status and handle
     */
    public static int[] openByName(byte[] channelNameArray) {
        String channelName= "";

        try {
            channelName = new String(channelNameArray, "UTF-8");

            // Names match ignoring case, so "dac1" finds a channel named "DAC1". An open failure
            // returns its status directly, without the not-found log below.
            for (DACChannel dc : INSTANCE.channelsConfiguration.getChannels()) {
                if (String.CASE_INSENSITIVE_ORDER.compare(dc.getName(), channelName) == 0) {
                    int retval = openByHandle(dc.getHandle());
                    int[] status;

                    if (retval == DAC_OK) {
                        status = new int[2];
                        status[0] = retval;
                        status[1] = dc.getHandle();
                    } else {
                        status = new int[1];
                        status[0] = retval;
                        LOGGER.error("can't open DAC channel from config: can't open device");
                    }
                    return status;
                }
            }
        } catch(Exception e) {
        }
        // Reached when no name matches or when decoding or lookup throws; both give {DAC_FAIL}.
        LOGGER.error("can't open DAC channel by name: " + channelName);

        return new int[] {DAC_FAIL};
    }


    /**
     * Closes the DAC channel.
     *
     * @param handle channel handle
     * @return DAC status
     */
    public static int close(int handle) {
        int dacStatus;

        try {
            getChannelByHandle(handle).close();
            dacStatus = DAC_OK;
        } catch (IllegalStateException e) {
            dacStatus = DAC_BUSY;
            LOGGER.error("can't close DAC channel with name = " + getChannelByHandle(handle).getName());
        } catch (Exception e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't close DAC channel with handle = " + handle);
        }

        return dacStatus;
    }


    /**
     * Starts setting values to the DAC channel.
     *
     * @param handle DAC channel handle
     * @param values the values to set
     * @return DAC status
     */
    public static int setValuesStart(int handle, int[] values) {
        int dacStatus;

        try {
            // The channel gets its own copy, so later writes to the caller's array do not reach
            // it. A null array throws inside the try and yields DAC_INVALID_STATE.
            getChannelByHandle(handle).setValuesStart(Arrays.copyOf(values, values.length));
            // An accepted start is reported as DAC_WOULD_BLOCK, not DAC_OK. The outcome is
            // collected through setValuesFinish().
            dacStatus = DAC_WOULD_BLOCK;
        } catch (DACChannelStateException e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't set values to DAC channel with name = " + getChannelByHandle(handle).getName() +
                    " (conversion is already active)");
        } catch (Exception e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't set values to DAC channel with handle = " + handle);
        }

        return dacStatus;
    }


    /**
     * Cancels the setting of values to the DAC channel.
     *
     * @param handle DAC channel handle
     * @return DAC status
     */
    public static int setValuesCancel(int handle) {
        int dacStatus;

        try {

            getChannelByHandle(handle).setValuesCancel();

            dacStatus = DAC_OK;
        } catch (DACChannelStateException e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't cancel the setting of values to DAC channel with name = " + getChannelByHandle(handle).getName() +
                    " (conversion is not active)");
        } catch (Exception e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't cancel the setting of values to DAC channel with handle = " + handle);
        }

        return dacStatus;
    }


    /**
     * Finishes the setting of values to the DAC channel.
     *
     * @param handle DAC channel handle
     * @return DAC status
     */
    public static int setValuesFinish(int handle) {
        int dacStatus;

        try {
            getChannelByHandle(handle).setValuesFinish();
            dacStatus = DAC_OK;
        } catch (DACChannelStateException e) {
            // A channel still in ACTIVE_VALUES_SETTING answers DAC_WOULD_BLOCK, so the caller can
            // retry. SINGLE_VALUE and any other state answer DAC_INVALID_STATE.
            if (e.getState() == DACChannelState.ACTIVE_VALUES_SETTING) {
                dacStatus = DAC_WOULD_BLOCK;
                LOGGER.error("can't finish the setting of values to DAC channel with name = " + getChannelByHandle(handle).getName() +
                        " (conversion is in progress)");
            } else if (e.getState() == DACChannelState.SINGLE_VALUE) {
                dacStatus = DAC_INVALID_STATE;
                LOGGER.error("can't finish the setting of values to DAC channel with name = " + getChannelByHandle(handle).getName() +
                        " (no active conversion)");
            } else {
                dacStatus = DAC_INVALID_STATE;
                LOGGER.error("can't finish the setting of values to DAC channel with name = " + getChannelByHandle(handle).getName() +
                        " (invalid state)");
            }
        } catch (Exception e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't cancel the setting of values to DAC channel with handle = " + handle);
        }

        return dacStatus;
    }


    /**
     * Starts conversion of values in the DAC channel.
     *
     * @param handle DAC channel handle
     * @param values the values to set
     * @param isCyclic cyclic flag
     * @return DAC status
     */
    public static int startConversion(int handle, int[] values, boolean isCyclic) {
        int dacStatus;

        try {
            // Values are copied for the same reason as in setValuesStart().
            getChannelByHandle(handle).conversionStart(Arrays.copyOf(values, values.length), isCyclic);
            dacStatus = DAC_OK;
        } catch (DACChannelStateException e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't start conversion in DAC channel with name = " + getChannelByHandle(handle).getName() +
                    " (conversion is already active)");
        } catch (Exception e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't set values to DAC channel with handle = " + handle);
        }

        return dacStatus;
    }


    /**
     * Stops conversion of values in the DAC channel.
     *
     * @param handle DAC channel handle
     * @return DAC status
     */
    public static int stopConversion(int handle) {
        int dacStatus;

        try {
            getChannelByHandle(handle).conversionStop();
            dacStatus = DAC_OK;
        } catch (DACChannelStateException e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't stop the conversion values in DAC channel with name = " + getChannelByHandle(handle).getName() +
                    " (conversion is not active)");
        } catch (Exception e) {
            dacStatus = DAC_INVALID_STATE;
            LOGGER.error("can't stop the conversion values in DAC channel with handle = " + handle);
        }

        return dacStatus;
    }


    /**
     * Continues conversion of values in the DAC channel.
     *
     * @param handle DAC channel handle
     * @param values the values to set
     * @return DAC status
     */
    public static int updateConversion(int handle, int[] values) {
        int dacStatus;

        try {
            // Every failure here, state or otherwise, maps to DAC_NO_DATA_AVAILABLE rather than
            // DAC_INVALID_STATE.
            getChannelByHandle(handle).conversionContinue(Arrays.copyOf(values, values.length));
            dacStatus = DAC_OK;
        } catch (DACChannelStateException e) {
            dacStatus = DAC_NO_DATA_AVAILABLE;
            LOGGER.error("can't continue conversion in DAC channel with name = " + getChannelByHandle(handle).getName() +
                    " (invalid state)");
        } catch (Exception e) {
            dacStatus = DAC_NO_DATA_AVAILABLE;
            LOGGER.error("can't continue conversion in DAC channel with handle = " + handle);
        }

        return dacStatus;
    }

    /**
     * Returns channel handle. If doesn't exist will return -1.
     *
     * @param channelNameArray UTF-8 encoded channel name
     * @return channel handle
     */
    public static int getHandleFromName(byte[] channelNameArray) {

        String channelName = "";

        try {
            channelName = new String(channelNameArray, "UTF-8");

            for (DACChannel dc : INSTANCE.channelsConfiguration.getChannels()) {
                if (String.CASE_INSENSITIVE_ORDER.compare(dc.getName(), channelName) == 0) {
                    return dc.getHandle();
                }
            }
        } catch(Exception e) {
            LOGGER.error("can't get channel handle from name " + channelName);
        }

        // Returns -1 when no name matches or decoding throws.
        return -1;
    }

    /**
     * Returns channel id. If doesn't exist will return -1.
     *
     * @param channelNameArray UTF-8 encoded channel name
     * @return channel id
     */
    public static int getIdFromName(byte[] channelNameArray) {

        String channelName = "";

        try {
            channelName = new String(channelNameArray, "UTF-8");

            for (DACChannel dc : INSTANCE.channelsConfiguration.getChannels()) {
                if (String.CASE_INSENSITIVE_ORDER.compare(dc.getName(), channelName) == 0) {
                    // A match can itself return -1 when the channel has no id, the same value as
                    // "not found".
                    return dc.getId();
                }
            }
        } catch(Exception e) {
            LOGGER.error("can't get channel id from name " + channelName);
        }

        return -1;
    }


    /**
     * Returns the UTF-8 encoded name of the channel.
     *
     * @param handle DAC channel handle
     * @return channel name
     */
    public static byte[] getName(int handle) {
        try {
            return getChannelByHandle(handle).getName().getBytes("UTF-8");
        } catch (Exception e) {
            LOGGER.error("can't get name for channel with handle = " + handle);
        }

        // An empty array means the name could not be produced.
        return new byte[0];
    }


    /**
     * Sets the channel sampling interval.
     *
     * @param handle DAC channel handle
     * @param value required sampling interval
     * @return DAC status
     */
    public static int setSamplingInterval(int handle, int value) {
        try {
            getChannelByHandle(handle).setSamplingInterval(value);
        } catch (Exception e) {
            LOGGER.error("can't set sampling interval for channel with handle = " + handle);
        }

        // Failure is only logged; the result is always DAC_OK.
        return DAC_OK;
    }

    /**
     * Returns channel sampling interval value.
     *
     * @param handle DAC channel handle
     * @return channel sampling interval
     */
    public static int getSamplingInterval(int handle) {
        try {
            return getChannelByHandle(handle).getSamplingInterval();
        } catch (Exception e) {
            LOGGER.error("can't get sampling interval of channel with handle = " + handle);
        }

        // DAC_FAIL is -1, so a failure reads the same as a stored value of -1.
        return DAC_FAIL;
    }

    /**
     * Returns minimum channel sampling interval value.
     *
     * @param handle DAC channel handle
     * @return minimum channel sampling interval
     */
    public static int getMinSamplingInterval(int handle) {
        try {
            return getChannelByHandle(handle).getMinimumSamplingInterval();
        } catch (Exception e) {
            LOGGER.error("can't get min sampling interval of channel with handle = " + handle);
        }

        return DAC_FAIL;
    }

    /**
     * Returns min value of the channel.
     *
     * @param handle DAC channel handle
     * @return min value
     */
    public static int getMinValue(int handle) {
        try {
            return getChannelByHandle(handle).getMinValue();
        } catch (Exception e) {
            LOGGER.error("can't get min value of channel with handle = " + handle);
        }

        // A channel whose minimum is -1 reads the same as a failure.
        return DAC_FAIL;
    }

    /**
     * Returns max value of the channel.
     *
     * @param handle DAC channel handle
     * @return max value
     */
    public static int getMaxValue(int handle) {
        try {
            return getChannelByHandle(handle).getMaxValue();
        } catch (Exception e) {
            LOGGER.error("can't get max value of channel with handle = " + handle);
        }

        return DAC_FAIL;
    }

    /**
     * Returns mvref value of the channel.
     *
     * @param handle DAC channel handle
     * @return mvref value
     */
    public static int getMVRefValue(int handle) {
        try {
            return getChannelByHandle(handle).getVRefValue();
        } catch (Exception e) {
            LOGGER.error("can't get mvref value of channel with handle = " + handle);
        }

        return DAC_FAIL;
    }

    /**
     * Returns list of the channel ids.
     *
     * @return list of the channels ids
     */
    public static String getDacList() {
        String ret = "";

        // HashMap order, not sorted. Ids 0, 1 and 3 give those three numbers separated by single
        // spaces, in whatever order the map yields.
        Iterator<DACChannel> it = INSTANCE.channelsById.values().iterator();

        while (it.hasNext()) {
            if (ret.length() > 0) {
                ret += " ";
            }
            ret += it.next().getId();
        }

        return ret;
    }


    /**
     * Dispatch DAC event
     *
     * @param channelHandle DAC channel handle
     * @param samples number of samples
     */
    public static void dispatchDACEvent(final int channelHandle, final int samples) {
        // With no event bridge set, the event is dropped without a log entry.
        if (INSTANCE.eventBridge != null) {
            // A new thread per event keeps the caller from blocking on the bridge. Locking the
            // bridge lets only one injection run at a time, but threads may deliver events in any
            // order.
            new Thread(new Runnable() {

                public void run() {
                    synchronized (INSTANCE.eventBridge) {
                        try {
                            INSTANCE.eventBridge.injectDeviceAccessEvent(EVENT_DAC, channelHandle, samples);
                            LOGGER.debug("Sent DAC event. Channel name: " + getChannelByHandle(channelHandle).getName() + ", num of samples: " + samples);
                        } catch (Exception e) {
                            LOGGER.error("Cannot send DAC event. Channel name: " + getChannelByHandle(channelHandle).getName() + ", num of samples: " + samples);
                        }
                    }
                }
            }, "DAC Event sending thread").start();            
        }
    }
}
