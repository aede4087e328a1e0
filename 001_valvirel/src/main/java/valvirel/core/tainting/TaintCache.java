/*
 * Keeps a fixed-size, process-wide ring of entries that pair an object with its TaintData array,
 * so callers can store metadata and later look it up by an int index. Slots are handed out by an
 * atomic counter that wraps to zero when it passes the end, so old entries are overwritten.
 * Because of this, get checks that the entry still belongs to the same object.
 */
package valvirel.core.tainting;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.Flag;

@Inaccessible
class TaintCache {
    private static final int MAX_CACHE_SIZE = 1_000_000;
    private static final int MIN_CACHE_SIZE = 10_000;
    /**
     * Set once in the static initializer; 0 when caching is disabled.
     */
    private static       int CACHE_LENGTH;
    private static       TaintCache[] CACHE;
    private static       AtomicInteger atomicIndex;
    static boolean ENABLED;

    Object tainted;
    TaintData[] metadata;

    static {
        final int maxTaintDataFlows = Flag.getIntOrZero("com.obnonex.MaxTaintDataFlows");
        if (maxTaintDataFlows > 0) {
            ENABLED = true;
            // Clamps the flag value into [MIN_CACHE_SIZE, MAX_CACHE_SIZE]; for example 500 gives
            // 10000 and 5000000 gives 1000000.
            CACHE_LENGTH = Math.max(Math.min(maxTaintDataFlows, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
            CACHE = new TaintCache[CACHE_LENGTH];
            atomicIndex = new AtomicInteger();
        } else {
            ENABLED = false;
            CACHE_LENGTH = 0;
            CACHE = null;
            atomicIndex = null;
        }
        VMLog.debug(LogCategory.TAINTING, "CACHE_LENGTH=" + CACHE_LENGTH);
    }

    /**
     * Returns 0 without storing when metadata is null. Callers need ENABLED to be true, since
     * CACHE and atomicIndex are null otherwise.
     */
    static int add(Object tainted, TaintData[] metadata) {
        if (metadata == null) {
            return 0;
        }
        final TaintCache entry = new TaintCache(tainted, metadata);
        final TaintCache[] caches = CACHE;
        final int allocIndexAtomic = allocIndexAtomic();
        caches[allocIndexAtomic] = entry;
        return allocIndexAtomic;
    }

    /**
     * Same as add, but the entry also carries a caller-supplied hash, which getHashCode returns.
     */
    static int addWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
        if (metadata == null) {
            return 0;
        }
        final TaintCacheWithHashCode entry = new TaintCacheWithHashCode(tainted, metadata, hashCode);
        final TaintCache[] caches = CACHE;
        final int allocIndexAtomic = allocIndexAtomic();
        caches[allocIndexAtomic] = entry;
        return allocIndexAtomic;
    }

    /**
     * The first call yields 1. Once the counter reaches CACHE_LENGTH, one thread's compare-and-set
     * resets it to 0 and that thread gets slot 0. Threads whose compare-and-set fails loop and
     * increment again.
     */
    private static int allocIndexAtomic() {
        int index;
        do {
            index = atomicIndex.incrementAndGet();
            if (index < CACHE_LENGTH) {
                return index;
            }
        } while (!atomicIndex.weakCompareAndSet(index, 0));
        return 0;
    }

    /**
     * Returns null for an out-of-range index. It also returns null when the slot has been reused
     * for a different object, compared by identity.
     */
    static TaintCache get(Object tainted, int index) {
        if (0 <= index && index < CACHE.length) {
            TaintCache taintCache = CACHE[index];
            if (taintCache == null || taintCache.tainted == tainted) {
                return taintCache;
            }
        }
        return null;
    }

    private TaintCache(Object tainted, TaintData[] metadata) {
        this.tainted = tainted;
        this.metadata = metadata;
    }

    /**
     * The base entry carries no hash, so this returns 0.
     */
    int getHashCode() {
        return 0;
    }

    /**
     * Drops both references so the entry no longer holds the object or its metadata.
     */
    final void clear() {
        tainted = null;
        metadata = null;
    }

    static final class TaintCacheWithHashCode extends TaintCache {
        final int hashCode;

        TaintCacheWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
            super(tainted, metadata);
            this.hashCode = hashCode;
        }

        @Override
        final int getHashCode() {
            return hashCode;
        }
    }
}
