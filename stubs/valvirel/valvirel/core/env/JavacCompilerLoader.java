// Stand-in for the container VM's loading of the Java compiler that compiles ARMR patch rules;
// patches are the recompiler's, which this build does not hold, so nothing is loaded.
package valvirel.core.env;

import java.lang.instrument.Instrumentation;

public final class JavacCompilerLoader {

    public static void loadJavaCompiler(Instrumentation instrumentation) {
    }

    private JavacCompilerLoader() {
    }
}
