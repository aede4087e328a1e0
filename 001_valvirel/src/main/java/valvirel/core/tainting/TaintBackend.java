/*
 * Stores per-character taint for strings and buffers in one identity map and answers queries on
 * it. Callers build new tainted strings, mark buffer ranges and read arrays back, and arrays
 * handed in or out are copies. put and get are the single path to storage and hide whether an
 * entry holds the array or an index into TaintCache.
 */
package valvirel.core.tainting;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.utils.WeakIdentityMap;

/**
 * Keeps the taint of strings and string buffers: one TaintData per character (null for an
 * untainted one), held per object by identity and dropped when the object is collected. With
 * MaxTaintDataFlows set, the taint lives in the TaintCache ring and the oldest flows are forgotten.
 * Taint only moves to new strings where code asks for it; the recompiled JDK would propagate it
 * through string operations.
 */
@Inaccessible
public final class TaintBackend {

    /**
     * null means tainting is off; an empty set means it is on with no source enabled.
     */
    private static volatile EnumSet<TaintSource> enabledSources;

    private static final WeakIdentityMap<Object> TAINTS = new WeakIdentityMap<Object>();

    private TaintBackend() {
    }

    public static boolean isTaintingSupported() {
        return true;
    }

    public static void setTaintingEnabled(EnumSet<TaintSource> sources) {
        enabledSources = EnumSet.copyOf(sources);
    }

    public static void setTaintingDisabled() {
        enabledSources = null;
    }

    public static boolean isTaintingEnabled() {
        return enabledSources != null;
    }

    public static boolean isTaintSourceEnabled(TaintSource source) {
        // The set is read once into a local, so the null check and contains see the same set even
        // if another thread changes it.
        EnumSet<TaintSource> sources = enabledSources;
        return sources != null && sources.contains(source);
    }

    /**
     * @return a new String equal to s with every character tainted by taintData
     */
    public static String newTaintedString(String s, TaintData taintData) {
        TaintData[] taint = new TaintData[s.length()];
        Arrays.fill(taint, taintData);
        return newTaintedString(s, taint);
    }

    /**
     * @return a new String equal to s whose characters carry the given taint, one entry per character
     */
    public static String newTaintedString(String s, TaintData[] taint) {
        // The copy gives the result its own identity, so the taint does not attach to s, which
        // other code may share. The array is cloned so that later changes by the caller do not
        // reach it.
        String tainted = new String(s);
        put(tainted, taint.clone());
        return tainted;
    }

    /**
     * Taints the characters start to end - 1 of the buffer.
     */
    public static void setTainted(StringBuffer buffer, int start, int end, TaintData taintData) {
        TaintData[] old = get(buffer);
        // The array grows to the buffer's current length and keeps the old entries; e.g. old taint
        // of 3 entries, a buffer of 5 and a range of 3 to 5 fill entries 3 and 4. An end beyond
        // that length makes fill throw.
        TaintData[] taint = old != null ? Arrays.copyOf(old, Math.max(old.length, buffer.length())) : new TaintData[buffer.length()];
        Arrays.fill(taint, start, end, taintData);
        put(buffer, taint);
    }

    /**
     * @return the taint of each character, or null when s is not tainted
     */
    public static TaintData[] getTaintData(String s) {
        TaintData[] taint = s != null ? get(s) : null;
        // An array whose entries are all null counts as untainted and gives null, so callers can
        // test the result against null.
        return isTainted(taint, 0, taint != null ? taint.length : 0) ? taint.clone() : null;
    }

    public static boolean isTainted(String s) {
        return getTaintData(s) != null;
    }

    public static boolean isTainted(StringBuffer buffer) {
        TaintData[] taint = buffer != null ? get(buffer) : null;
        return isTainted(taint, 0, taint != null ? taint.length : 0);
    }

    /**
     * @return whether any of the entries from to to - 1 is tainted; false for a null array
     */
    public static boolean isTainted(TaintData[] taint, int from, int to) {
        if (taint != null) {
            // The range is clamped to the array; e.g. from -1 to 10 on 4 entries checks entries 0
            // to 3.
            for (int i = Math.max(from, 0); i < Math.min(to, taint.length); i++) {
                if (taint[i] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return whether s is not empty and every character of it is tainted
     */
    public static boolean isFullyTainted(String s) {
        TaintData[] taint = getTaintData(s);
        // An empty string has no tainted entry, so getTaintData returns null and the answer is
        // false.
        if (taint == null || taint.length != s.length()) {
            return false;
        }
        for (TaintData t : taint) {
            if (t == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the length entries of taint from start on
     */
    public static TaintData[] copyOf(TaintData[] taint, int start, int length) {
        // Entries past the end of taint come back as null, that is, untainted.
        return Arrays.copyOfRange(taint, start, start + length);
    }

    /**
     * @return s with each tainted character, which came from outside the application, replaced by '*'
     */
    public static String maskSensitiveInformation(String s) {
        TaintData[] taint = getTaintData(s);
        if (taint == null) {
            return s;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && i < taint.length; i++) {
            if (taint[i] != null) {
                chars[i] = '*';
            }
        }
        return new String(chars);
    }

    private static void put(Object o, TaintData[] taint) {
        // With the cache on, the map holds the Integer that TaintCache.add returns instead of the
        // array.
        Object value = TaintCache.ENABLED ? TaintCache.add(o, taint) : taint;
        TAINTS.put(o, value);
    }

    private static TaintData[] get(Object o) {
        Object value = TAINTS.get(o);
        if (value instanceof Integer) {
            TaintCache entry = TaintCache.get(o, (Integer) value);
            // A cache entry that is gone reads as untainted.
            return entry != null ? entry.metadata : null;
        }
        return (TaintData[]) value;
    }
}
