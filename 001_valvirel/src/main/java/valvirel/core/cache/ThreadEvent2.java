package valvirel.core.cache;

/**
 * A link of a thread's event chain in ThreadState, newest first.
 */
final class ThreadEvent2 extends ThreadEvent {

    final ThreadEvent2 next;
    final ThreadEventStack stack;
    final Thread thread;

    ThreadEvent2(ThreadEvent2 next, ThreadEventStack stack, Thread thread) {
        this.next = next;
        this.stack = stack;
        this.thread = thread;
    }

    @Override
    public void endEvent() {
        ThreadState.endEvent(this);
    }
}
