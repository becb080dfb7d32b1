/*
 * Models one emulated DAC output channel as a time-ordered queue of records, each made by the
 * sampler that was active over that span. A new channel holds a single value, and setValuesStart
 * or conversionStart swaps in a timed sampler. When that sampler's thread ends, it calls
 * samplingFinished, which queues a new single-value record and moves the state on. Time queries
 * add the cached offset to a relative time and search the queue. increaseUsedMemory drops the
 * oldest records once memory passes the limit and adds their lengths to timeOffset.
 */
package com.sun.impngemulator.dac;

import com.sun.impngemulator.dac.configuration.DACChannelProto;
import com.sun.impngemulator.dac.sampling.ConversionSampler;
import com.sun.impngemulator.dac.sampling.Record;
import com.sun.impngemulator.dac.sampling.Sampler;
import com.sun.impngemulator.dac.sampling.SetValuesSampler;
import com.sun.impngemulator.dac.sampling.SingleValueSampler;
import com.sun.kvem.util.ToolkitResources;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DACChannel {

    /**
     * Id a prototype keeps until setId gives it another; DACChannelProto starts from it.
     */
    public static final int UNDEFINED_ID = -1;
    /**
     * Limit on the summed getUsedMemory of queued records; above it, increaseUsedMemory trims the
     * oldest records.
     */
    private static final int USED_MEMORY_LIMIT = 10000000;
    /**
     * Shared by all channels, so each channel gets a distinct handle, counted from 0 in
     * construction order.
     */
    private static final AtomicInteger HANDLES_COUNTER = new AtomicInteger(0);
    private final int handle;

    // Static properties
    private final DACChannelProto channelProto;
    /**
     * Checked by each synchronized transition method before it acts.
     */
    private volatile DACChannelState state;

    // Dynamic properties
    private boolean opened = false;
    /**
     * True from a timed sampler's start until samplingFinished; setValuesCancel and conversionStop
     * wait on the channel monitor for it to drop.
     */
    private volatile boolean activeSampling = false;
    /**
     * Passed to each sampler created later, so a change does not reach a sampler already running.
     */
    private volatile int samplingInterval;
    private volatile String name;
    /**
     * Oldest first; trimming stops once the current sampler's record is at the head.
     */
    private volatile Queue<Record> records = new ConcurrentLinkedQueue<Record>();
    /**
     * Guarded by usedMemoryLock, not the channel monitor, so sampler threads can update it while
     * holding their own sampler's monitor.
     */
    private int usedMemory;
    /**
     * Total length of records trimmed from the head; adding it to a relative time gives the
     * absolute time records use.
     */
    private volatile long timeOffset;
    /**
     * Snapshot set only by getTotalTime; getValue and getCurrentValue apply it, so their time base
     * moves only when getTotalTime runs.
     */
    private volatile long cachedTimeOffset;

    // State variables:
    private Lock usedMemoryLock = new ReentrantLock();
    private volatile Sampler currentSampler;
    private List<DACChannelListener> listeners = new CopyOnWriteArrayList<DACChannelListener>();

    /**
     * Starts in SINGLE_VALUE with a single-value sampler whose record is the first one queued.
     */
    public DACChannel(DACChannelProto proto) {
        handle = HANDLES_COUNTER.getAndIncrement();
        this.channelProto = proto;
        this.samplingInterval = proto.getSamplingInterval();
        this.name = proto.getName();
        currentSampler = new SingleValueSampler(this, 0, 0);
        records.add(currentSampler.getRecord());
        currentSampler.startSampling();
        this.state = DACChannelState.SINGLE_VALUE;
    }

    public int getHandle() {
        return handle;
    }

    public int getId() {
        return channelProto.getId();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;

        for (DACChannelListener listener : listeners) {
            listener.nameChanged();
        }
    }

    public int getConverterNumber() {
        return channelProto.getConverterNumber();
    }

    public int getChannelNumber() {
        return channelProto.getChannelNumber();
    }

    public int getResolution() {
        return channelProto.getResolution();
    }

    public int getMinValue() {
        return channelProto.getMinValue();
    }

    public int getMaxValue() {
        return channelProto.getMaxValue();
    }

    public int getSamplingInterval() {
        return samplingInterval;
    }

    /**
     * Values below the prototype's minimum are ignored without notifying listeners; with a minimum
     * of 20, setting 10 keeps the old interval.
     */
    public void setSamplingInterval(int samplingInterval) {
        if (samplingInterval >= channelProto.getMinimumSamplingInterval()) {
            this.samplingInterval = samplingInterval;

            for (DACChannelListener listener : listeners) {
                listener.samplingIntervalChanged();
            }
        }
    }

    public int getMinimumSamplingInterval() {
        return channelProto.getMinimumSamplingInterval();
    }

    public int getVRefValue() {
        return channelProto.getVRefValue();
    }

    @Override
    public String toString() {
        return MessageFormat.format(
                ToolkitResources.getString("IMP-NG.DAC_CHANNEL.TO_STRING_FORMAT"), getName());
    }

    public void addChannelListener(DACChannelListener listener) {
        listeners.add(listener);
    }

    public void removeChannelListener(DACChannelListener listener) {
        listeners.remove(listener);
    }

    /**
     * open and close only toggle the flag, and each throws IllegalStateException when called twice
     * in a row.
     */
    public synchronized void open() {
        if (opened) {
            throw new IllegalStateException();
        }
        opened = true;
    }

    /**
     * Ends any timed output and leaves SINGLE_VALUE: a conversion is stopped, an active setting is
     * cancelled then finished, and a pending one is finished.
     */
    public synchronized void close() {
        if (!opened) {
            throw new IllegalStateException();
        }
        opened = false;
        if (state == DACChannelState.ACTIVE_CONVERSION) {
            conversionStop();
        } else if (state == DACChannelState.ACTIVE_VALUES_SETTING) {
            setValuesCancel();
            setValuesFinish();
        } else if (state == DACChannelState.PENDING_VALUES_SETTING) {
            setValuesFinish();
        }
    }

    /**
     * Replaces the single-value sampler with a SetValuesSampler that starts at that record's end
     * time, so the new record follows on from it.
     */
    public synchronized void setValuesStart(int[] values) {
        if (state != DACChannelState.SINGLE_VALUE) {
            throw new DACChannelStateException(state);
        }

        currentSampler.stopSampling();
        Record record = currentSampler.getRecord();
        currentSampler = new SetValuesSampler(this, values,
                record.getEndTime(), samplingInterval);
        records.add(currentSampler.getRecord());
        currentSampler.startSampling();
        // Cleared again by samplingFinished when the sampler thread ends.
        activeSampling = true;
        state = DACChannelState.ACTIVE_VALUES_SETTING;
    }

    /**
     * Interrupts the sampler and blocks until its thread calls samplingFinished; wait releases the
     * monitor so that call can enter. Afterwards the state is PENDING_VALUES_SETTING, and
     * setValuesFinish must follow.
     */
    public synchronized void setValuesCancel() {
        if (state != DACChannelState.ACTIVE_VALUES_SETTING) {
            throw new DACChannelStateException(state);
        }
        if (activeSampling) {
            currentSampler.stopSampling();
            while (activeSampling) {
                try {
                    // Interrupts are swallowed and the wait resumes, so the call returns only once
                    // sampling has finished.
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * The only way out of PENDING_VALUES_SETTING, so another setValuesStart or conversionStart
     * needs this call first.
     */
    public synchronized void setValuesFinish() {
        if (state != DACChannelState.PENDING_VALUES_SETTING) {
            throw new DACChannelStateException(state);
        }
        state = DACChannelState.SINGLE_VALUE;
    }

    /**
     * Works like setValuesStart but with a ConversionSampler that keeps playing buffers supplied
     * through conversionContinue; first makes the sampler split the initial buffer in two.
     */
    public synchronized void conversionStart(int[] values, boolean first) {
        if (state != DACChannelState.SINGLE_VALUE) {
            throw new DACChannelStateException(state);
        }

        currentSampler.stopSampling();
        Record record = currentSampler.getRecord();
        currentSampler = new ConversionSampler(this, values,
                record.getEndTime(), samplingInterval, first);
        records.add(currentSampler.getRecord());
        currentSampler.startSampling();
        activeSampling = true;
        state = DACChannelState.ACTIVE_CONVERSION;
    }

    /**
     * Has no state check; the cast throws ClassCastException unless a ConversionSampler is
     * current. The channel monitor is held while updateConversion takes the sampler's monitor.
     */
    public synchronized void conversionContinue(int[] values) {
        ((ConversionSampler) currentSampler).updateConversion(values);
    }

    /**
     * Unlike setValuesCancel, this leaves SINGLE_VALUE directly, because samplingFinished maps
     * ACTIVE_CONVERSION there.
     */
    public synchronized void conversionStop() {
        if (state != DACChannelState.ACTIVE_CONVERSION) {
            throw new DACChannelStateException(state);
        }
        if (activeSampling) {
            currentSampler.stopSampling();
            while (activeSampling) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Runs on the sampler's own thread when it ends, whether it ran its full length or was
     * interrupted. Continues output with a single-value sampler that holds the last value from the
     * record's end time.
     */
    public synchronized void samplingFinished() {
        if (state != DACChannelState.ACTIVE_VALUES_SETTING
                && state != DACChannelState.ACTIVE_CONVERSION) {
            throw new DACChannelStateException(state);
        }

        Record record = currentSampler.getRecord();
        activeSampling = false;
        currentSampler = new SingleValueSampler(this,
                record.getLastValue(), record.getEndTime());
        records.add(currentSampler.getRecord());
        currentSampler.startSampling();

        if (state == DACChannelState.ACTIVE_VALUES_SETTING) {
            state = DACChannelState.PENDING_VALUES_SETTING;
        } else if (state == DACChannelState.ACTIVE_CONVERSION) {
            state = DACChannelState.SINGLE_VALUE;
        }

        // Wakes setValuesCancel or conversionStop if either is waiting for activeSampling to drop.
        notifyAll();
    }

    /**
     * Output time measured from the oldest queued record; a current end time of 12000 with 2000
     * trimmed gives 10000.
     */
    public long getTotalTime() {
        cachedTimeOffset = timeOffset;
        return currentSampler.getCurrentEndTime() - cachedTimeOffset;
    }

    public int getCurrentValue() {
        return getValue(currentSampler.getCurrentEndTime() - cachedTimeOffset);
    }

    /**
     * Linear search from oldest to newest; a time inside no record returns the newest record's
     * last value, and an empty queue returns 0.
     */
    public int getValue(long relTime) {
        Iterator<Record> iterator = records.iterator();
        Record record = null;
        // With a relative time of 500 and a cached offset of 2000, the search looks for time 2500.
        long absTime = relTime + cachedTimeOffset;

        while (iterator.hasNext()) {
            record = iterator.next();
            if (record.contains(absTime)) {
                return record.getValue(absTime);
            }
        }
        if (record == null) {
            return 0;
        } else {
            return record.getLastValue();
        }
    }

    /**
     * Called by samplers as they create records. With 9,999,000 used, adding 4000 gives
     * 10,003,000, and the oldest records are dropped until usage is at most the limit or the
     * current record is at the head.
     */
    public void increaseUsedMemory(int add) {
        usedMemoryLock.lock();
        try {
            usedMemory += add;
            while (usedMemory > USED_MEMORY_LIMIT
                    && records.peek() != currentSampler.getRecord()) {
                Record record = records.poll();
                usedMemory -= record.getUsedMemory();
                timeOffset += record.getLength();
            }
        } finally {
            usedMemoryLock.unlock();
        }
    }

    /**
     * Debug dump of every queued record to standard output.
     */
    public synchronized void printRecords() {
        for (Record record : records) {
            record.print();
        }
        System.out.println("Used memory: " + usedMemory);
    }
}
