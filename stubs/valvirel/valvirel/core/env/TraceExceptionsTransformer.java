// Stand-in for the container VM's class transformer that traces exceptions; it transforms nothing.
package valvirel.core.env;

import java.lang.instrument.Instrumentation;

public final class TraceExceptionsTransformer {

    public static void initialize(Instrumentation instrumentation) {
    }

    private TraceExceptionsTransformer() {
    }
}
