/*
 * Taint trampoline for use inside the guest. The constructor sets up the common base, then
 * registers hooks from four trampoline classes. Text conversion is delegated to ToStringHooks.
 * Hash-code, capacity-expansion and trim operations all fail through one shared helper.
 */
package valvirel.handle.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.HookInfoFactory;
import valvirel.core.tainting.CommonTaintTrampolineImpl;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.handle.lang.ToStringHooks;

public final class GuestTaintTrampolineImpl extends CommonTaintTrampolineImpl {
    public GuestTaintTrampolineImpl() {
        super(0, 0, 0, BuiltInSelfTest.TAINTING.isEnabled());
        // Hook loading runs only after the superclass constructor has finished, with one call per
        // trampoline class.
        HookInfoFactory.loadHooks(TaintTrampoline.class);
        HookInfoFactory.loadHooks(FastStringTrampoline.class);
        HookInfoFactory.loadHooks(FastStringBufferTrampoline.class);
        HookInfoFactory.loadHooks(FastStringBuilderTrampoline.class);
    }

    @Override
    protected final String toStringImpl(Object target) {
        return ToStringHooks.toString(target);
    }

    // the methods below are not supported from inside the guest

    private static UnsupportedOperationException unsupported() {
        // When the ENVIRONMENT self-test is enabled, the failure is reported here before the
        // exception is raised.
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported by guest");
        throw new UnsupportedOperationException();
    }

    @Override
    protected int hashCodeImpl(String text) {
        // The helper throws by itself, so this outer throw never runs, but it lets a method with a
        // return type compile without a return statement.
        throw unsupported();
    }

    @Override
    protected int taintedHashCode(String text, int taint) {
        throw unsupported();
    }

    @Override
    protected void expandCapacityImpl(Object builder, char[] value, int taintCapacity) {
        throw unsupported();
    }

    @Override
    protected void expandCapacityImpl(Object builder, byte[] taintData, byte defaultValue, int defaultCapacity) {
        throw unsupported();
    }

    @Override
    protected void trimToSizeImpl(Object builder) {
        throw unsupported();
    }
}
