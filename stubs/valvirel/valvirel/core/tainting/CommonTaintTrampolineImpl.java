// Stand-in for the recompiler's taint hook base: the rewritten String, StringBuffer and
// StringBuilder call the *Impl methods of the implementation.
package valvirel.core.tainting;

public abstract class CommonTaintTrampolineImpl {

    protected CommonTaintTrampolineImpl(int stringOffset, int bufferOffset, int builderOffset, boolean selfTest) {
    }

    protected abstract String toStringImpl(Object target);

    protected abstract int hashCodeImpl(String text);

    protected abstract int taintedHashCode(String text, int taint);

    protected abstract void expandCapacityImpl(Object builder, char[] value, int taintCapacity);

    protected abstract void expandCapacityImpl(Object builder, byte[] taintData, byte defaultValue, int defaultCapacity);

    protected abstract void trimToSizeImpl(Object builder);
}
