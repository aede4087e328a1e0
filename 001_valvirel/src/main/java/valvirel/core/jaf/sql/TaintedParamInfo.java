/*
 * Pairs the tainted parameter text that a syntax verifier reported with its taint data, for
 * exploit logging in SQLIRule. The array is stored and returned exactly as given.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

import valvirel.core.tainting.TaintData;

@Inaccessible
public class TaintedParamInfo {
    private final String taintedParam;
    private final TaintData[] taintData;

    TaintedParamInfo(String taintedParam, TaintData[] taintData) {
        this.taintedParam = taintedParam;
        this.taintData = taintData;
    }

    String getTaintedParam() {
        return taintedParam;
    }

    public TaintData[] getTaintData() {
        return taintData;
    }
}
