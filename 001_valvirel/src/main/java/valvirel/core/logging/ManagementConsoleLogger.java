/*
 * Forwards CEF event strings to the management console queue by reflection, resolving the
 * HostEvents singleton and its add(String) method once, when the class loads.
 */
package valvirel.core.logging;

import drlvm.misc.VMLog;

import java.lang.reflect.Method;

/**
 * Hands events to the queue of obnonex.HostEvents, which the management console connection sends.
 * The class is looked up on the bootstrap loader, as ArmrSupport does for obnonex.ArmrInfo.
 */
final class ManagementConsoleLogger {

    private static final String HOST_EVENTS_CLASS_NAME = "obnonex.HostEvents";

    private static final ManagementConsoleLogger INSTANCE = new ManagementConsoleLogger();

    private Object hostEvents;
    private Method add;

    private ManagementConsoleLogger() {
        try {
            // A null loader means the bootstrap loader, and false leaves the class uninitialized
            // here; if any step fails, the error is logged once and add stays null.
            Class<?> hostEventsClass = Class.forName(HOST_EVENTS_CLASS_NAME, false, null);
            hostEvents = hostEventsClass.getMethod("getInstance").invoke(null);
            add = hostEventsClass.getMethod("add", String.class);
        } catch (Exception e) {
            logError(e);
        }
    }

    static ManagementConsoleLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Without obnonex.HostEvents the event is dropped; the file log still has it.
     */
    void triggerSecurityEvent(String cefEvent) {
        if (add == null) {
            return;
        }
        try {
            // A failure is logged for each event that cannot be added, and that event is not
            // retried.
            add.invoke(hostEvents, cefEvent);
        } catch (Exception e) {
            logError(e);
        }
    }

    private static void logError(Exception e) {
        VMLog.error("Failed to send a security event to class " + HOST_EVENTS_CLASS_NAME);
        VMLog.errorWithTrace(e);
    }
}
