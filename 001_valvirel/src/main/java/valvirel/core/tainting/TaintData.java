/*
 * Describes one piece of taint metadata as a non-null source paired with a non-null description.
 * It also provides helpers that fetch an object's metadata from TaintBackend and keep only the
 * entries whose source is in a requested set.
 */
package valvirel.core.tainting;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;

import valvirel.core.config.Flag;

/**
 * Metadata associated with a piece of data.
 */
@Inaccessible
public class TaintData {

    /**
     * Read once from the flag when the class initializes.
     */
    public static final boolean IS_DISABLED_TAINT_METADATA = Flag.getBoolean("com.obnonex.DisableTaintMetadata");
    public final TaintSource source;
    public final TaintDescription taintDescription;

    public static TaintData[] getTaintData(String tainted, EnumSet<TaintSource> sources) {
        final TaintData[] taintData = TaintBackend.getTaintData(tainted);
        return filterBySources(taintData, sources);
    }

    /**
     * The result has the same length as the input, and kept entries stay at their original
     * positions. Null entries, and entries whose source is not in sources, become null. A null
     * input array returns null.
     */
    public static TaintData[] filterBySources(TaintData[] taintData, EnumSet<TaintSource> sources) {
        if (taintData == null) {
            return null;
        }

        TaintData[] result = new TaintData[taintData.length];

        for (int i = 0; i < taintData.length; i++) {
            TaintData taintDatum = taintData[i];
            if (taintDatum != null) {
                if (sources.contains(taintDatum.source)) {
                    result[i] = taintDatum;
                }
            }
        }

        return result;
    }

    /**
     * Builds the fixed self-test instance through the private constructor.
     */
    static TaintData createTestInstance() {
        return new TaintData();
    }

    /**
     * Both arguments are required; a missing description should be passed as EMPTY rather than
     * null.
     */
    public TaintData(TaintSource source, TaintDescription taintDescription) {
        if (source == null) {
            throw new IllegalArgumentException("TaintSource should never be null");
        }

        if (taintDescription == null) {
            throw new IllegalArgumentException("TaintDescription should never be null, use EMPTY instead");
        }

        this.source = source;
        this.taintDescription = taintDescription;
    }

    private TaintData() {
        source = TaintSource.BUILT_IN_SELF_TEST;
        taintDescription = TaintDescription.fromLabel("BuiltInSelfTest.TAINTING: the quick brown fox jumped over the lazy dog");
    }
    
    @Override
    public boolean equals(Object object) {
        // The source is compared by identity and the description with equals, which matches the
        // fields hashCode combines.
        if (object instanceof TaintData) {
            TaintData that = (TaintData)object;
            return this.source == that.source && this.taintDescription.equals(that.taintDescription);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals: the source and the description.
        return 31 * source.hashCode() + taintDescription.hashCode();
    }

}
