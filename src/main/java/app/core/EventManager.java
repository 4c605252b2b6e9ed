/*
 * Routes binary events between numbered slots 1 to 3, each with one listener, a FIFO queue and its
 * own lock. send packs the source slot and event type as two big-endian shorts ahead of the
 * payload, and queues the entry only when the recipient slot has a listener. It then starts a
 * CallbackThread that calls that listener's pollEvents, which takes one entry back out through
 * receive. A shared busy flag is set before each callback thread starts and cleared when it ends,
 * and isIdle exposes it so a producer can wait for the last event to be handled.
 */
package app.core;

import app.protocol.ByteCodec;

import java.util.NoSuchElementException;
import java.util.Vector;

public class EventManager
{
    public final static short SOURCE_MAIN = 1;
    public final static short SOURCE_NETWORK = 2;
    public final static short SOURCE_UI = 3;

    public final static short EVENT_LOGIN = 8101;
    public final static short EVENT_LOGOUT = 8102;
    public final static short EVENT_GIVE_UP = 8103;

    public final static short EVENT_DATA = 8151;

    public final static short EVENT_SESSION_START = 8201;
    public final static short EVENT_SESSION_END = 8202;
    public final static short EVENT_LOGIN_DONE = 8203;

    private static final String[] MANAGER_NAMES =
            new String[]{
                    "EventManager1",
                    "EventManager2",
                    "EventManager3"};

    /**
     * These are static and indexed by slot minus one; each constructor call replaces all three
     * arrays, dropping every listener and queued event.
     */
    private static EventListener[] listeners = null;
    private static Vector[] queues = null;
    private static Object[] locks = null;

    private Object stateLock;
    /**
     * Only ever set to 0 or 1 by markBusy and markIdle, so it acts as a flag, not a count.
     */
    private int busyCount;

    public EventManager()
    {
        initSlots();
    }

    private void initSlots()
    {
        int size = MANAGER_NAMES.length;
        listeners = new EventListener[size];
        queues = new Vector[size];
        locks = new Object[size];
        for (int i = 0; i < size; ++i)
        {
            locks[i] = new Object();
            queues[i] = new Vector(3);
            listeners[i] = null;
        }
        stateLock = new Object();
        busyCount = 0;
    }

    public void removeListener(int listenerSlot, EventListener listener)
    {
        // Public slot numbers start at 1, so they are shifted to array indexes; slot 0 or anything
        // above 3 throws ArrayIndexOutOfBoundsException.
        listenerSlot--;
        synchronized (locks[listenerSlot])
        {
            // Only the registered listener can remove itself; any other reference leaves the slot
            // and its queue untouched.
            if (listeners[listenerSlot] == listener)
            {
                listeners[listenerSlot] = null;
                if (queues[listenerSlot].size() > 0)
                    queues[listenerSlot].removeAllElements();
            }
        }

    }

    public void setListener(int listenerSlot, EventListener listener)
    {
        listenerSlot--;
        synchronized (locks[listenerSlot])
        {
            listeners[listenerSlot] = listener;
            // Events still queued for the slot are discarded, even when the same listener is set
            // again.
            if (queues[listenerSlot].size() > 0)
                queues[listenerSlot].removeAllElements();
        }
    }

    public void send(short rcptSlot,
                     short srcSlot,
                     short evtType,
                     byte[] evtData)
    {

        byte[] tmpQueueData;
        // Entry layout is source slot in bytes 0-1, event type in 2-3, then the payload; source 2,
        // type 8151 and 3 data bytes give a 7-byte entry.
        if (evtData == null)
            tmpQueueData = new byte[4];
        else
            tmpQueueData = new byte[4 + evtData.length];
        int offset = 0;

        ByteCodec.writeShort(srcSlot, tmpQueueData, offset);
        offset += 2;
        ByteCodec.writeShort(evtType, tmpQueueData, offset);
        offset += 2;
        if (evtData != null)
            System.arraycopy(evtData, 0, tmpQueueData, 4, evtData.length);
        // An out-of-range slot makes the array access throw inside the try, so the event is
        // dropped without notice.
        rcptSlot--;
        try
        {
            synchronized (locks[rcptSlot])
            {
                // Events for a slot with no listener are discarded, not held until one registers.
                if (listeners[rcptSlot] != null)
                {
                    queues[rcptSlot].addElement(tmpQueueData);

                    // One callback thread is started per queued event while the slot lock is still
                    // held, so each send is matched by one receive.
                    runCallback(rcptSlot);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public int receive(short rcptSlot, short[] evtInfo, byte[] evtData)
    {
        int eventLen = 0;
        rcptSlot--;
        // -2 reports a slot outside 1 to 3; -1 below reports an empty queue.
        if (rcptSlot < 0 || rcptSlot >= locks.length)
            return -2;

        byte[] tmpQueueData;
        synchronized (locks[rcptSlot])
        {
            try
            {
                // firstElement throws NoSuchElementException on an empty queue, which is turned
                // into the -1 result.
                tmpQueueData = (byte[]) queues[rcptSlot].firstElement();
                queues[rcptSlot].removeElementAt(0);
            }
            catch (NoSuchElementException e)
            {
                return -1;
            }
        }

        int offset = 0;
        // The returned length excludes the 4-byte header, and the caller's evtData must have room
        // for it.
        eventLen = tmpQueueData.length - 4;

        evtInfo[0] = ByteCodec.readShort(tmpQueueData, offset);
        offset += 2;
        evtInfo[1] = ByteCodec.readShort(tmpQueueData, offset);
        offset += 2;

        System.arraycopy(tmpQueueData, 4, evtData, 0, eventLen);
        return eventLen;
    }

    /**
     * Does nothing; queued events stay in place.
     */
    public void flush()
    {

    }

    private void runCallback(int rcptSlot)
    {
        // Marked before the thread starts, so the session thread cannot read the next packet
        // before this event has been handled.
        markBusy();
        new CallbackThread(this, rcptSlot).start();
    }

    private void markBusy()
    {
        synchronized (stateLock)
        {
            busyCount = 1;
        }
    }

    private void markIdle()
    {
        synchronized (stateLock)
        {
            busyCount = 0;
        }
    }

    public boolean isIdle()
    {
        synchronized (stateLock)
        {
            if (busyCount > 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Reads the slot's listener in its constructor, on the sending thread under the slot lock, so
     * the listener registered at send time is the one called.
     */
    static class CallbackThread extends Thread
    {
        private EventListener listener;
        private int slot;
        private final EventManager manager;

        public CallbackThread(EventManager manager, int slot)
        {
            this.manager = manager;
            listener = listeners[slot];
            this.slot = slot;
        }

        public void run()
        {
            try
            {
                if (listener != null)
                {
                    listener.pollEvents();
                }
            }
            catch (Exception e)
            {

            }
            finally
            {
                // Runs even if pollEvents throws, so an exception never leaves the manager busy.
                manager.markIdle();
            }
        }
    }
}
