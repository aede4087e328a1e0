package valvirel.core.cache;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;

/**
 * Per-thread chain of ChainedThreadEvent objects, newest first, kept in one of three places: the
 * environment for host threads, a shared map for other threads once booted, or a transient object
 * while booting.
 */
public final class ThreadState {

    private static final int HOST_THREAD_TYPE = 1;
    private static final int UNKNOWN_THREAD_TYPE = 2;
    private static final int BOOTING_THREAD_TYPE = 3;

    private static final Environment ENV_IMPL = Environment.getEnvironment();

    private static boolean booted;

    private static ConcurrentHashMap<Thread,ThreadState> unknownThreads;

    private final int type;

    ChainedThreadEvent head;

    private ThreadState(int type) {
        this.type = type;
    }

    //
    // Modifies information about the current thread (The thread executing this method).
    // The state of the current thread is examined. The event is started by adding
    // a head to the event chain.
    //
    static ChainedThreadEvent startEvent(ThreadEventStack stack) {
        Thread currentThread = Thread.currentThread();
        ThreadState state = currentState(true, currentThread);
        state.head = new ChainedThreadEvent(state.head, stack, currentThread);
        return state.head;
    }

    /**
     * Walks from the newest event to the oldest and returns the innermost one for this stack, or
     * null when the thread has none.
     */
    static ChainedThreadEvent currentEvent(ThreadEventStack stack) {
        ThreadState state = currentState(false, Thread.currentThread());
        if (state != null) {
            ChainedThreadEvent event = state.head;
            while (event != null) {
                if (event.stack == stack) {
                    break;
                }
                event = event.next;
            }
            return event;
        }
        return null;
    }

    //
    // Ends the event, the state of the current thread is examined and the event is
    // removed from the head of the event chain.
    //
    static void endEvent(ChainedThreadEvent targetEvent) {
        // Uses the event's own thread, not the calling thread; only the head may be ended, so
        // events must end in reverse order of starting.
        ThreadState state = currentState(false, targetEvent.thread);
        if (state == null || state.head != targetEvent) {
            invalidEndState(state, targetEvent);
            return;
        }
        state.head = state.head.next;
        // Unknown-thread entries are removed once their chain empties, so the map holds only
        // threads with open events.
        if (state.head == null && state.type == UNKNOWN_THREAD_TYPE) {
            clearStateForUnknownThread(targetEvent.thread);
        }
        targetEvent.clear();
    }

    /**
     * Before boot, a booting state is never stored, so ending such an event finds no state and
     * lands here; the booted check keeps that from being reported.
     */
    private static void invalidEndState(ThreadState state, ChainedThreadEvent targetEvent) {
        //
        // Note: This error is only reported after the agent is booted
        //
        if (booted) {
            BuiltInSelfTest.REFLECTION.fail("Invalid thread event end," +
                    " event '"  + targetEvent + "'" +
                    " is not current event '" + (state != null ? state.head : null) + "'");
        }
    }

    //
    // Get the state of the current thread
    //
    private static ThreadState currentState(boolean create, Thread currentThread) {
        // Order matters: host threads are checked first, then the booted flag, and only a create
        // request gets a booting state.
        if (ENV_IMPL.isValvirelThread(currentThread)) {
            return getStateForHostThread(create, currentThread);
        }
        if (booted) {
            return getStateForUnknownThread(create, currentThread);
        }
        if (create) {
            return getStateForBooting(currentThread);
        }
        return null;
    }

    private static ThreadState getStateForHostThread(boolean create, Thread currentThread) {
        ThreadState state = ENV_IMPL.getThreadState(currentThread);
        if (state == null && create) {
            state = new ThreadState(HOST_THREAD_TYPE);
            ENV_IMPL.setThreadState(currentThread, state);
        }
        return state;
    }

    private static ThreadState getStateForUnknownThread(boolean create, Thread currentThread) {
        ConcurrentHashMap<Thread,ThreadState> unknownThreadsLocal = unknownThreads;
        if (unknownThreadsLocal == null) {
            if (!create) {
                return null;
            }
            unknownThreadsLocal = initUnknownThreads();
        }
        ThreadState state = unknownThreadsLocal.get(currentThread);
        if (state == null && create) {
            state = new ThreadState(UNKNOWN_THREAD_TYPE);
            unknownThreadsLocal.put(currentThread, state);
        }
        return state;
    }

    private static void clearStateForUnknownThread(Thread currentThread) {
        unknownThreads.remove(currentThread);
    }

    private synchronized static ConcurrentHashMap<Thread,ThreadState> initUnknownThreads() {
        if (unknownThreads == null) {
            unknownThreads = new ConcurrentHashMap<Thread,ThreadState>();
        }
        return unknownThreads;
    }

    /**
     * The booting state is not stored, so each event started during boot sits on a fresh chain of
     * one.
     */
    private static ThreadState getStateForBooting(Thread currentThread) {
        if (!ENV_IMPL.isBooted()) {
            //
            // The agent engine is in the process of booting, use a transient state.
            //
            return new ThreadState(BOOTING_THREAD_TYPE);
        } else {
            //
            // The agent is booted: mark it so and use the table of unknown threads.
            // No further boot state will be used.
            //
            booted = true;
            return getStateForUnknownThread(true, currentThread);
        }
    }

}
