/*
 * Wraps a set of taint source kinds and tests whether taint records come from any of them.
 * DEFAULT_TAINT_SOURCES is built from the platform's default source set. The EnumSet is stored by
 * reference, not copied, so changes made through getSources alter this object.
 */
package valvirel.core.jaf;

import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

public class TaintSources {

    public static final TaintSources DEFAULT_TAINT_SOURCES = new TaintSources(TaintSource.DEFAULT_SOURCES);

    private final EnumSet<TaintSource> taintSources;

    public TaintSources(EnumSet<TaintSource> taintSources) {
        this.taintSources = taintSources;
    }

    public EnumSet<TaintSource> getSources() {
        return this.taintSources;
    }

    public boolean contains(TaintSource source) {
        return this.taintSources.contains(source);
    }

    public boolean presentIn(TaintData[] taintDataArray) {
        // Null entries are skipped; the first entry whose source is in the set returns true, and
        // an empty array returns false.
        for (TaintData taintData : taintDataArray) {
            if(taintData != null && contains(taintData.source)) {
                return true;
            }
        }

        return false;
    }
}
