// Stand-in for the container VM's exception tracing; it is off.
package valvirel.core.env;

public final class TraceExceptions {

    public static final boolean ENABLED = false;

    public static void showNow() {
    }

    private TraceExceptions() {
    }
}
