/*
 * Checks EventManager's receive codes for an empty slot and an unknown slot. Then it checks that a
 * queued event reaches the slot's listener, and that the manager reports busy until that callback
 * returns.
 */
package app.core;

import org.junit.Test;

import static org.junit.Assert.*;

public class EventManagerTest
{
  @Test
  public void eventsReachTheListenerOneAtATime() throws Exception
  {
    final EventManager manager = new EventManager();
    final short[] info = new short[2];
    final byte[] data = new byte[10];
    // -9 is a sentinel meaning the callback has not run yet.
    final int[] length = {-9};
    final Object release = new Object();

    // With no listener the event is dropped.
    manager.send(EventManager.SOURCE_MAIN, EventManager.SOURCE_NETWORK, (short) 101, new byte[] {1});
    assertEquals(-1, manager.receive(EventManager.SOURCE_MAIN, info, data));
    assertEquals(-2, manager.receive((short) 9, info, data));

    manager.setListener(EventManager.SOURCE_MAIN, new EventListener()
    {
      public void pollEvents()
      {
        // receive and wait both run under the release lock. The main thread can therefore enter
        // its synchronized block and notify only once the callback is already waiting.
        synchronized (release)
        {
          length[0] = manager.receive(EventManager.SOURCE_MAIN, info, data);
          try
          {
            release.wait(5000);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    });
    manager.send(EventManager.SOURCE_MAIN, EventManager.SOURCE_NETWORK, (short) 105, new byte[] {7, 8});
    // Busy from the moment the event is queued until its callback returns, so the session
    // thread reads no further packet in between.
    assertFalse(manager.isIdle());
    while (length[0] == -9)
      Thread.sleep(10);
    synchronized (release)
    {
      release.notifyAll();
    }
    while (!manager.isIdle())
      Thread.sleep(10);
    // receive returned the data length, 2, and filled info with the source slot followed by the
    // event type.
    assertEquals(2, length[0]);
    assertArrayEquals(new short[] {EventManager.SOURCE_NETWORK, 105}, info);
    assertEquals(8, data[1]);
  }
}
