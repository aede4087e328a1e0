/*
 * Base of per-thread events. Each event carries a state map that is created only when a value is
 * first set, with keys compared by identity, so two equal but distinct keys hold separate values.
 * Subclasses define how an event ends; clearState and clear are reachable only within the package.
 */
package valvirel.core.cache;

import java.util.IdentityHashMap;

/**
 * An event on one thread, such as the servicing of one servlet request, that holds state under
 * keys compared by identity. Events of a thread end in the reverse order of their start.
 */
public abstract class ThreadEvent {

    /**
     * Null until the first setState, and null again after clear.
     */
    private IdentityHashMap<Object, Object> state;

    ThreadEvent() {
    }

    public void setState(Object key, Object value) {
        if (state == null) {
            state = new IdentityHashMap<Object, Object>();
        }
        state.put(key, value);
    }

    /**
     * @return the value held under key, or null
     */
    public Object getState(Object key) {
        return state != null ? state.get(key) : null;
    }

    /**
     * @return whether a value was held under key
     */
    boolean clearState(Object key) {
        // containsKey tells a key holding null apart from an absent key, so the result says
        // whether anything was held.
        if (state == null || !state.containsKey(key)) {
            return false;
        }
        state.remove(key);
        return true;
    }

    /**
     * Ends this event, which must be the newest open event of its thread.
     */
    public abstract void endEvent();

    /**
     * Ends the event unless it is null.
     */
    public static void endEvent(ThreadEvent event) {
        // Lets callers end an optional event without a null check of their own.
        if (event != null) {
            event.endEvent();
        }
    }

    void clear() {
        // Drops the whole map at once; the next setState creates a new one.
        state = null;
    }
}
