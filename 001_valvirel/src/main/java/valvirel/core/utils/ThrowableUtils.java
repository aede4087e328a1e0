/*
 * Lets a caller rethrow any throwable, checked ones included, unchanged and without declaring it.
 */
package valvirel.core.utils;

/**
 * Helpers for throwables.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Throws t as it is, checked or not, without declaring it. The return type only lets callers write
     * "throw rethrowAsUncheckedException(t)"; it never returns.
     */
    public static RuntimeException rethrowAsUncheckedException(Throwable t) {
        throw ThrowableUtils.<RuntimeException>sneaky(t);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E {
        // The cast to E is unchecked and erased, so it never fails at run time and t is thrown
        // exactly as it was.
        throw (E) t;
    }
}
