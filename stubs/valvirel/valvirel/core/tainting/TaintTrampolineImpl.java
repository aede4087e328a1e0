// Stand-in for the recompiler's taint engine, which rewrites String, StringBuffer and StringBuilder
// to carry taint. With no recompiler no class is rewritten, so none is a taint class.
package valvirel.core.tainting;

import java.lang.instrument.Instrumentation;

public final class TaintTrampolineImpl {

    private TaintTrampolineImpl() {
    }

    public static TaintTrampolineImpl initialize(Instrumentation instrumentation) {
        return new TaintTrampolineImpl();
    }

    /**
     * @param className the class name with '/' separators
     */
    public boolean isTaintedClass(ClassLoader loader, String className) {
        return false;
    }

    public boolean isTaintedClass(Class<?> c) {
        return false;
    }
}
