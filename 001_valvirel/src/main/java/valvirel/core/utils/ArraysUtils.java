/*
 * Thin wrappers over java.util.Arrays, plus shrink, which joins leading entries into one.
 */
package valvirel.core.utils;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArraysUtils {

    private ArraysUtils() {
    }

    public static void fill(Object[] a, int from, int to, Object value) {
        Arrays.fill(a, from, to, value);
    }

    public static <T> T[] copyOfRange(T[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    /**
     * @return an array of newLength entries: first, then the last newLength - 1 entries of a.
     *         E.g. ({"C:\Program", "Files\a.exe", "-x"}, "C:\Program Files\a.exe", 2) gives
     *         {"C:\Program Files\a.exe", "-x"}.
     */
    public static <T> T[] shrink(T[] a, T first, int newLength) {
        T[] result = Arrays.copyOf(a, newLength);
        result[0] = first;
        // The tail starts at a.length - newLength + 1; in the example 3 - 2 + 1 = 2, so only "-x"
        // is copied. newLength must be at least 1 for result[0] to exist.
        System.arraycopy(a, a.length - newLength + 1, result, 1, newLength - 1);
        return result;
    }
}
