/*
 * Links one event to the one started before it on the same thread, together with the stack and
 * thread it belongs to; ending it is left to ThreadState.
 */
package valvirel.core.cache;

/**
 * A link of a thread's event chain in ThreadState, newest first.
 */
final class ChainedThreadEvent extends ThreadEvent {

    final ChainedThreadEvent next;
    final ThreadEventStack stack;
    final Thread thread;

    ChainedThreadEvent(ChainedThreadEvent next, ThreadEventStack stack, Thread thread) {
        this.next = next;
        this.stack = stack;
        this.thread = thread;
    }

    @Override
    public void endEvent() {
        ThreadState.endEvent(this);
    }
}
