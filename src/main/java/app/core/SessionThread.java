/*
 * Runs the network session on its own thread: it registers on the network slot, creates a
 * PacketProtocol client and logs in, then loops receiving packets and forwarding each one to the
 * main slot as an event. Before each receive it waits until the event manager is idle, so packets
 * are handed on one at a time. Failed logins and receive errors lead to reconnects with a doubling
 * delay, and after repeated failures it posts EVENT_GIVE_UP to the main slot and leaves the loop.
 * The main-slot events EVENT_LOGIN_DONE and EVENT_SESSION_END set the stop flag, and the loop then
 * runs until the client also reports idle before resetting it.
 */
package app.core;

import app.protocol.AppMain;
import app.transport.PacketProtocol;

import java.io.ByteArrayOutputStream;

public class SessionThread extends Thread implements EventListener
{
    /**
     * Set by onEvent on a callback thread; once true, no login or reconnect is attempted.
     */
    private boolean stopped = false;
    /**
     * Consecutive failures, reset only after a packet is received.
     */
    private int failureCount = 0;

    public void run()
    {
        // eventInfo[1] becomes the type of each forwarded event.
        int[] eventInfo = new int[3];
        // 1 = logged in, -1 = login failed
        int threadState;
        // After a receive error the sequence is: wait 2 s and reconnect, wait 4 s and reconnect,
        // then give up. A failed first login adds one immediate reconnect before these, since
        // failureCount is still 0.
        int backOffMultiplier = 1;
        // This must come first, because send drops events for a slot with no listener.
        AppMain.eventManager.setListener(EventManager.SOURCE_NETWORK, this);
        AppMain.client = new PacketProtocol();

        if (login())
            threadState = 1;
        else
            threadState = -1;

        // Stopping alone does not end the loop; it runs until the client also reports idle.
        while (!stopped || !AppMain.client.isIdle())
        {
            // check failureCount before reconnect()
            // allow successfully login on the first time
            if (threadState == -1 && failureCount > 0)
            {
                // check to continue or not
                if (backOffMultiplier >= 4)
                {
                    // Leaving the loop here skips further retries, but the client is still reset
                    // below.
                    AppMain.eventManager.send(EventManager.SOURCE_MAIN, EventManager.SOURCE_NETWORK, EventManager.EVENT_GIVE_UP, null);
                    break;
                }

                // perform delay before reconnect
                backOffMultiplier <<= 1;
                try
                {
                    // Sleeps 2000 ms on the first back-off and 4000 ms on the second.
                    Thread.sleep(backOffMultiplier * 1000);
                }
                catch (Exception e)
                {
                }
            }

            // check to re-login
            if (threadState == -1 && stopped == false)
            {
                // Skipped once stopped, so a stopped session in the failed state only backs off
                // until it gives up or the client becomes idle.
                if (reconnect())
                {
                    threadState = 1;
                }
                else
                {
                    threadState = -1;
                    // A failed reconnect counts too, so the back-off and the give-up apply.
                    failureCount++;
                }
            }

            if (threadState != -1)
            {
                // reset backOffMultiplier = 1, after a period of successfully login & receive
                if (failureCount == 0)
                {
                    backOffMultiplier = 1;
                }

                ByteArrayOutputStream data;
                int dataLen;
                try
                {
                    // Waits while the callback for the previous forwarded event is still running,
                    // checking every 500 ms; continue re-evaluates the stop and failure state each
                    // time.
                    if (AppMain.eventManager.isIdle() == false)
                    {
                        try
                        {
                            System.gc();
                            Thread.sleep(500);
                        }
                        catch (Exception e)
                        {
                        }
                        System.out.println("Not allow to go");
                        continue;
                    }
                    try
                    {
                        System.gc();
                    }
                    catch (Exception e)
                    {
                    }
                    data = new ByteArrayOutputStream(500);
                    // Any exception here, including one from receivePacket, marks the session
                    // failed, and the next pass backs off and reconnects.
                    dataLen = AppMain.client.receivePacket(eventInfo, data);
                }
                catch (Exception e)
                {
                    // set threadState to failed, then re-login at the next loop
                    threadState = -1;
                    failureCount++;
                    continue;
                }
                // A negative length means no packet; it neither counts as a failure nor resets the
                // counters.
                if (dataLen < 0)
                {
                    continue;
                }
                // reset failureCount = 0, after successfully login & receive
                failureCount = 0;
                byte evtData[] = data.toByteArray();
                // The type is narrowed to short because the event queue stores it in two bytes.
                AppMain.eventManager.send(EventManager.SOURCE_MAIN, EventManager.SOURCE_NETWORK,
                        (short) eventInfo[1], evtData);
            }
        }
        // Reached after both a normal stop and a give-up.
        AppMain.client.reset(false);
    }

    public boolean reconnect()
    {
        boolean connectAgain = false;

        // The login is sent only on a restarted client, and an exception from either step counts
        // as a failed reconnect.
        try
        {
            // force to restart
            connectAgain = AppMain.client.restart();
            if (connectAgain)
            {
                System.out.println("Restarted OK");
                connectAgain = sendLogin();
                if (connectAgain)
                {
                    System.out.println("Login OK");
                }
            }
        }
        catch (Exception e)
        {

        }
        if (!connectAgain)
        {
            System.out.println("reconnect failed");
        }
        return connectAgain;
    }

    public boolean sendLogin()
    {
        // A stopped session never sends a login; the client's result must be positive to count as
        // success.
        if (!stopped && AppMain.client.sendLogin() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Called by the EventManager when events are posted to the network event queue.
     */
    public void pollEvents()
    {
        byte[] bufEventData = new byte[10000];
        int dataLen;
        short[] eventInfo = new short[2];
        dataLen = AppMain.eventManager.receive(EventManager.SOURCE_NETWORK, eventInfo, bufEventData);
        if (dataLen < 0)
            return;

        onEvent(eventInfo[0], eventInfo[1], dataLen, bufEventData);
    }

    public void onEvent(int sourceSlot, int eventType, int dataLen, byte[] eventData)
    {
        // Only these two events from the main slot are acted on; every other source or type is
        // ignored.
        if (sourceSlot == EventManager.SOURCE_MAIN
                && eventType == EventManager.EVENT_LOGIN_DONE)
        {
            stopped = true;
        }
        else if (sourceSlot == EventManager.SOURCE_MAIN
                && eventType == EventManager.EVENT_SESSION_END)
        {
            // Set before the disconnect, so the loop will not reconnect afterwards; the disconnect
            // result is not acted on.
            stopped = true;
            if (AppMain.client.sendDisconnect() == 0)
            {

            }
        }
    }

    private boolean login()
    {
        boolean loginOk;
        // Connects in async mode to the configured host on port 8080; the login is sent only if
        // start succeeds.
        loginOk = AppMain.client.start(PacketProtocol.MODE_ASYNC,
                "http://" + AppMain.host + ":8080");
        if (loginOk)
        {
            if (sendLogin() == false)
            {
                loginOk = false;
            }
        }

        return loginOk;
    }
}
