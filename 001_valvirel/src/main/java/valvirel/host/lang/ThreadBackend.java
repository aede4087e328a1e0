/*
 * Pairs a guest thread, seen through ThreadProxy, with the host Thread that runs it. attachToPrime
 * builds a new HostThread in the container's thread group with this object as its Runnable. That
 * thread stays unstarted until start() records it in the container's thread counts, applies the
 * guest priority and starts it. attachToCurrentThread instead binds to a thread that is already
 * running, through GuestThreadState. run() checks that the current thread state holds this
 * backend, calls the guest's run, and on any exit clears the priority setting and detaches.
 * Daemon, suspend, resume, stop and priority changes act on the host thread only for guest-started
 * threads.
 */
package valvirel.host.lang;

import drlvm.misc.BuildInfo;
import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;
import drlvm.unsafe.Interrupt;

import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.HostThread;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;

import sun.nio.ch.Interruptible;

@Inaccessible
public final class ThreadBackend implements Runnable {

    /**
     * Handle to Thread.blockedOn, checked under the threading self-test; the descriptor decides
     * whether the call is static.
     */
    private static final MethodAccess BLOCKED_ON = new MethodAccess<Interruptible>(
            BuiltInSelfTest.THREADING,
            "java/lang/Thread.blockedOn(Lsun/nio/ch/Interruptible;)V");

    /**
     * Worked out once at class load; blockedOn uses it to pick a null receiver or localThread.
     */
    private static final boolean IS_BLOCKED_ON_STATIC = BLOCKED_ON.isStatic();

    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    private static final LogCategory LOG_CATEGORY = LogCategory.THREAD_BACKEND;
    /**
     * Looked up on the first stop call and reused after that.
     */
    private static Method NATIVE_STOP_METHOD;

    /**
     * Set to null on detach, after which currentGuestThread returns null for this backend.
     */
    private ThreadProxy guestThreadHandler;
    private boolean isThreadStartedByGuest;
    /**
     * Stays at 1 for backends from attachToCurrentThread, since only attachToPrime sets it.
     */
    private int guestPriority = 1;
    private Thread localThread;
    private boolean vmInterrupted;
    private ContainerReference containerReference;

    public static ThreadBackend attachToPrime(ThreadProxy guestThreadHandler, int guestPriority, ContainerReference containerReference) {
        ThreadBackend result = new ThreadBackend();

        result.isThreadStartedByGuest = true;

        result.guestThreadHandler = guestThreadHandler;
        result.guestPriority = guestPriority;
        result.containerReference = containerReference;
        if (result.containerReference == null) {
            VMLog.__assert(false, "should not happen containerReference == null" + ", o="
                    + guestThreadHandler.getClass() + ", cl=" + guestThreadHandler.getClass().getClassLoader());
        }

        Container container = result.containerReference.dereference();
        // Creates the thread but does not start it; the caller must call start().
        result.localThread = HostThread.newInstance(container.getThreadGroup(), result);

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Attached running ThreadBackend to new " + result.localThread);
        }

        return result;
    }

    public static ThreadBackend attachToCurrentThread(ThreadProxy guestThreadHandler, ContainerReference containerReference) {
        try {
            if (containerReference == null) {
                VMLog.__assert(false, "should not happen containerReference == null" + ", primeThread="
                        + guestThreadHandler.getClass() + ", cl=" + guestThreadHandler.getClass().getClassLoader());
            }

            ThreadBackend result = new ThreadBackend();

            // Attaching to a pre-existing thread, e.g. the main thread
            result.isThreadStartedByGuest = false;
            result.guestThreadHandler = guestThreadHandler;
            result.containerReference = containerReference;

            final Container container = result.containerReference.dereference();
            if (container == null || container.shuttingDown()) {
                // An Interrupt is rethrown to the caller, while any other failure is asserted and
                // turns into a null return.
                throw new Interrupt();
            }

            // Registers this backend in the current thread's GuestThreadState, and takes
            // localThread from that state.
            result.localThread = GuestThreadState.attachToCurrentThreadState(result).getThread();

            if (DEBUG_BUILD) {
                VMLog.debug(LOG_CATEGORY, "Attached ThreadBackend to current " + result.localThread);
            }

            return result;
        } catch (Interrupt e) {
            throw e;
        } catch (Throwable t) {
            VMLog.__assert(false, t);
            return null;
        }
    }

    private void detachCurrentGuestThreadFromHost() {
        if (guestThreadHandler == null) {
            return;
        }
        Thread currentThread = Thread.currentThread();
        // Detaching reads per-thread state, so it only works on the thread this backend owns.
        if (localThread != currentThread) {
            if (DEBUG_BUILD) {
                VMLog.__assert(false, "detachCurrentGuestThreadFromHost called on non-current-thread");
            }
            return;
        }

        guestThreadHandler = null;
        GuestThreadState.detachFromCurrentThreadState(this);

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Detached running ThreadBackend from " + Thread.currentThread());
        }
    }

    private ThreadBackend() {
    }

    public void run() {
        try {
            GuestThreadState currentState = GuestThreadState.currentThreadState();
            ThreadBackend inState = currentState.getRunningThreadBackend();
            // A thread whose state holds a different backend, or none, returns without running
            // guest code.
            if (inState != this) {
                // If this method is invoked from reflection, from a non-guest-thread
                VMLog.__assert(false, "ThreadBackend.run() has been called by non-JVM code");
                return;
            }
            ThreadProxy gph = this.guestThreadHandler;
            if (gph == null) {
                VMLog.__assert(false, "shouldn't happen");
            }
            gph.invokeRun();
        } catch (Interrupt e) {
            // Obediently end
            setVmInterrupted(true);
        } catch (Throwable t) {
            if (DEBUG_BUILD) VMLog.warn(t);
        } finally {
            // The container may already be gone, so the priority cleanup runs only while it can
            // still be dereferenced; the detach runs either way.
            if (this.containerReference.dereference() != null) {
                this.containerReference.dereference().getThreadPriorityControl().unsetGuestThreadPriority(this);
            }
            detachCurrentGuestThreadFromHost();
        }
    }

    // ----- Public methods

    public long getId() {
        return localThread.getId();
    }

    public boolean isThreadStartedByGuest() {
        return this.isThreadStartedByGuest;
    }

    /**
     * Null when the calling thread has no backend or has already detached.
     */
    public static ThreadProxy currentGuestThread() {
        ThreadBackend threadBackend = GuestThreadState.currentThreadBackend();
        return (threadBackend != null) ? threadBackend.guestThreadHandler : null;
    }

    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    public static boolean holdsLock(Object obj) {
        return Thread.holdsLock(obj);
    }

    public static void sleep(long millis, int nanos) throws InterruptedException {
        Thread.sleep(millis, nanos);
    }

    public static void yield() {
        Thread.yield();
    }

    public void start() {
        // Counts and priority are set before the thread starts, so they are in place before any
        // guest code runs.
        addActiveThreadCount();
        enforceThreadPriority();
        localThread.start();
    }

    private void addActiveThreadCount() {
        Container container = this.containerReference.dereference();
        container.getThreadMXBean().addActiveThreadCount(this);
    }

    public void stop(Throwable guestObject) {
        if (!isThreadStartedByGuest) {
            // Only threads started by the guest may be stopped.
            throw new UnsupportedOperationException();
        }

        // For a ThreadDeath this calls Thread.stop first; stop0 is then invoked with the given
        // object in every case.
        if (guestObject instanceof ThreadDeath) {
            localThread.stop();
        }
        try {
            // Try explicitly to stop the thread regardless of previous check.
            if (NATIVE_STOP_METHOD == null) {
                NATIVE_STOP_METHOD = Thread.class.getDeclaredMethod("stop0", Object.class);
                NATIVE_STOP_METHOD.setAccessible(true);
            }
            NATIVE_STOP_METHOD.invoke(localThread, guestObject);
        } catch (Exception e) {
            VMLog.__assert(false, e);
        }
    }

    private void enforceThreadPriority() {
        Container container = this.containerReference.dereference();
        container.getThreadPriorityControl().setGuestThreadPriority(this, this.guestPriority);
    }

    public void setDaemon(boolean on) {
        if (this.isThreadStartedByGuest) {
            localThread.setDaemon(on);
        }
    }

    @SuppressWarnings("deprecation")
    public void suspend() {
        if (this.isThreadStartedByGuest) {
            localThread.suspend();
        }
    }

    @SuppressWarnings("deprecation")
    public void resume() {
        if (this.isThreadStartedByGuest) {
            localThread.resume();
        }
    }

    public StackTraceElement[] getStackTraceForGuest() {
        return ThrowableBackend.getBackend().decodeStackTraceForGuest(localThread.getStackTrace());
    }

    /**
     * With clearInterrupted, Thread.interrupted tests and clears the calling thread; otherwise
     * localThread is read without clearing.
     */
    public final boolean isHostInterrupted(boolean clearInterrupted) {
        boolean ret = false;
        if (clearInterrupted) {
            ret = Thread.interrupted();
        } else {
            ret = localThread.isInterrupted();
        }
        return ret;
    }

    public synchronized boolean interrupt() {
        localThread.interrupt();
        // Reports the interrupt status read right after the interrupt.
        return localThread.isInterrupted();
    }

    public boolean isAlive() {
        return localThread.isAlive();
    }

    public void blockedOn(InterruptibleCallBack interruptibleCallBack) {
        Interruptible interruptible = null;
        // A null callback passes null through to blockedOn; otherwise the guest callback is
        // wrapped as an Interruptible.
        if (interruptibleCallBack != null) {
            interruptible = new Interruptible() {
                public void interrupt(Thread thread) {
                    interruptibleCallBack.callback();
                }
            };
        }
        if (IS_BLOCKED_ON_STATIC) {
            BLOCKED_ON.invoke(null, interruptible);
        } else {
            BLOCKED_ON.invoke(localThread, interruptible);
        }
    }

    public String getStateName() {
        return localThread.getState().name();
    }

    public void updateGuestThreadNameInHost(String guestThreadName) {
        if (localThread instanceof HostThread) {
            ((HostThread) localThread).setGuestThreadName(guestThreadName);
        }
    }

    /**
     * Indicates whether the thread has been interrupted internally by the VM
     * (rather than interrupted by the guest).
     */
    public boolean isVmInterrupted() {
        return this.vmInterrupted;
    }

    public void setVmInterrupted(boolean interrupted) {
        this.vmInterrupted = interrupted;
    }

    public int getGuestPriority() {
        return this.guestPriority;
    }

    public void setGuestPriority(int guestPriority) {
        // An unchanged value does nothing. A new value is always recorded, but only guest-started
        // threads apply it to the container's priority control.
        if (guestPriority == this.guestPriority) {
            return;
        }
        this.guestPriority = guestPriority;
        if (this.isThreadStartedByGuest) {
            enforceThreadPriority();
        }
    }

    public ContainerReference getContainerReference() {
        return containerReference;
    }

    public Thread getLocalThread() {
        return localThread;
    }

    public boolean isSystemThread() {
        // True only for threads whose group has no parent, that is the root thread group.
        return getLocalThread().getThreadGroup().getParent() == null;
    }

}
