/*
 * Stand-in for the host emulator's emulated slave devices on one bus. Each slave answers with the
 * bytes the user typed for it in the events panel, in order, and zeros when none are left.
 */
package com.oracle.jme.toolkit.deviceaccess.bus;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public abstract class SimulatedSlaveBus implements SlaveBus {

    private final String busName;
    private final Map<String, Deque<Byte>> answers = new LinkedHashMap<String, Deque<Byte>>();

    /**
     * @param busName the bus type, as printed with the bytes a slave receives
     * @param slaveNames the names of the slaves on this bus, as the events panel lists them
     */
    protected SimulatedSlaveBus(String busName, String... slaveNames) {
        this.busName = busName;
        for (String name : slaveNames) {
            answers.put(name, new ArrayDeque<Byte>());
        }
    }

    public SlaveEventsPanel contributeEventsPanel() {
        return new SlaveEventsPanel(this);
    }

    synchronized String[] getSlaveNames() {
        return answers.keySet().toArray(new String[0]);
    }

    /**
     * Replaces the bytes that the slave answers with next.
     */
    public synchronized void setAnswer(String slaveName, byte[] data) {
        Deque<Byte> queue = new ArrayDeque<Byte>();
        for (byte b : data) {
            queue.add(b);
        }
        answers.put(slaveName, queue);
    }

    /**
     * Fills length bytes of buf from offset on with the slave's next bytes.
     */
    protected synchronized void answer(SlaveIdentifier slave, byte[] buf, int offset, int length) {
        Deque<Byte> queue = answers.get(slave.getName());
        for (int i = offset; i < offset + length; i++) {
            Byte next = queue == null ? null : queue.poll();
            buf[i] = next == null ? 0 : next;
        }
    }

    /**
     * The slave takes the bytes written to it.
     */
    protected void deliver(SlaveIdentifier slave, byte[] data) {
        System.out.println(busName + " slave " + slave.getName() + " received: "
                + DatatypeConverter.printHexBinary(data));
    }
}
