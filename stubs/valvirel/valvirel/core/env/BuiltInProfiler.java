// Stand-in for the container VM's built-in profiler; it profiles nothing.
package valvirel.core.env;

import java.lang.instrument.Instrumentation;

public final class BuiltInProfiler {

    public static void initialize(Instrumentation instrumentation) {
    }

    public static void showNow() {
    }

    private BuiltInProfiler() {
    }
}
