// Stand-in for the container VM's log categories (drlvm.misc.LogCategory).
package drlvm.misc;

public enum LogCategory {
    CSRF_SAME_ORIGIN, CSRF_STP, HTTP, LAUNCHER, MAIN_LAUNCHER, NETWORK, NIO,
    RULES_UPDATER_SERVICE, SERVLET, TAINTING, TAINT_SQL, THREAD_BACKEND
}
