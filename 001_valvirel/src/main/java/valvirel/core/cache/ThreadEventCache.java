/*
 * Gives one kind of event its own view of the current thread's event chain. Every call passes this
 * cache's private ThreadEventStack to ThreadState. The state accessors all go through
 * getCurrentEvent and do nothing when no event is open.
 */
package valvirel.core.cache;

/**
 * One kind of thread event (e.g. servlet service), kept on each thread's event chain apart from
 * the events of other caches.
 */
public final class ThreadEventCache {

    /**
     * ThreadEventStack has no members, so only this instance's identity tells this cache's events
     * apart from those of other caches.
     */
    private final ThreadEventStack stack = new ThreadEventStack();

    /**
     * Starts a new event on the current thread; it becomes the current event.
     */
    public ThreadEvent startEvent() {
        return ThreadState.startEvent(stack);
    }

    /**
     * @return the newest open event of this cache on the current thread, or null
     */
    public ThreadEvent getCurrentEvent() {
        return ThreadState.currentEvent(stack);
    }

    /**
     * @return the current event's value under id, or null without a current event
     */
    public Object getCurrentStateValue(Object id) {
        ThreadEvent event = getCurrentEvent();
        return event != null ? event.getState(id) : null;
    }

    /**
     * Sets (or replaces) the current event's value under id.
     * @return false when there is no current event
     */
    public boolean setCurrentState(Object id, Object value) {
        ThreadEvent event = getCurrentEvent();
        if (event == null) {
            return false;
        }
        event.setState(id, value);
        return true;
    }

    /**
     * Removes the current event's value under id.
     * @return whether a value was removed
     */
    public boolean clearCurrentState(Object id) {
        ThreadEvent event = getCurrentEvent();
        return event != null && event.clearState(id);
    }
}
