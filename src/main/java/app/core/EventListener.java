package app.core;

/**
 * Registered with the EventManager for one slot; a CallbackThread calls pollEvents once for each
 * event posted to that slot.
 */
public interface EventListener
{
    public void pollEvents();
}
