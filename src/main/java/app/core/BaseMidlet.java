/*
 * Base MIDlet that registers itself as the main-slot listener when AppMain is initialized during
 * construction, and handles one queued event each time the event manager calls pollEvents;
 * subclasses supply onEvent.
 */
package app.core;

import app.protocol.AppMain;

import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet implements EventListener
{
    public BaseMidlet()
    {
        AppMain.initialize(this);
    }

    public void pauseApp()
    {

    }

    /**
     * Destroys the MIDlet environment.
     */
    public void destroyApp(boolean unconditional)
    {
        AppMain.shutdown();
    }

    public static void quit()
    {
        AppMain.midlet.destroyApp(true);
        AppMain.midlet.notifyDestroyed();
        AppMain.midlet = null;
    }

    public abstract void onEvent(int sourceSlot, int eventType, int dataLen, byte[] eventData);

    /**
     * Called by the EventManager when an event is posted.
     */
    public final void pollEvents()
    {
        int dataLen;
        // The payload is copied into this buffer, so an event's data must fit in 10000 bytes.
        byte[] bufEventData = new byte[10000];
        short[] eventInfo = new short[2];
        dataLen = AppMain.eventManager.receive(EventManager.SOURCE_MAIN, eventInfo, bufEventData);
        // A negative result, -1 for an empty queue or -2 for a bad slot, means there is nothing to
        // handle.
        if (dataLen < 0)
            return;

        onEvent(eventInfo[0], eventInfo[1], dataLen, bufEventData);
    }
}
