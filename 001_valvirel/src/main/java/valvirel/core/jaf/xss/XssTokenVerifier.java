/*
 * Checks a span of lexed output for taint from the XSS rule's sources and turns it into pass or
 * block, logging each hit.
 */
package valvirel.core.jaf.xss;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.tainting.TaintData;

/**
 * Decides on markup formed by tainted data: when chars of it are tainted by a source of the XSS
 * rule, the rule logs the event, and a rule that does not allow it blocks the output.
 */
@Inaccessible
public final class XssTokenVerifier {

    private final XSSHTMLRule rule;

    public XssTokenVerifier(final XSSHTMLRule rule) {
        this.rule = rule;
    }

    /**
     * Verifies the markup in [from, to) of the data.
     */
    public Result verify(final DataWrapper dataWrapper, final int from, final int to) {
        TaintData[] taintData = dataWrapper.getTaintData(from, to);
        // A span without taint, or a missing rule, always passes and logs nothing.
        if (taintData == null || rule == null) {
            return Result.PASS;
        }
        // After filtering only a non-null entry counts; the first one found logs the whole span
        // once and decides, so later entries are not read.
        taintData = TaintData.filterBySources(taintData, rule.getTaintSources().getSources());
        for (TaintData taintDatum : taintData) {
            if (taintDatum != null) {
                rule.logEvent(dataWrapper.toString(from, to), taintData);
                return rule.isAllowed() ? Result.PASS : Result.BLOCK;
            }
        }
        return Result.PASS;
    }

    /**
     * Verifies an attribute name; when blocked, the offset goes back to the name so that the
     * output stops before it.
     */
    public Result verifyAttribute(final DataWrapper dataWrapper, final int nameStart, final int nameEnd) {
        final Result result = verify(dataWrapper, nameStart, nameEnd);
        if (!result.pass) {
            // verify returns only PASS or BLOCK, so a failed result here is always a block.
            dataWrapper.offset = nameStart;
        }
        return result;
    }
}
