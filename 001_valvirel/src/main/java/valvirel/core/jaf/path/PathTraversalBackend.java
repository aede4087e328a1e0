/*
 * Decides whether a file name is a path traversal attempt, using taint data that marks which
 * characters came from tracked sources. The public methods pick a lexer by separator, fetch the
 * name's taint ranges and consult the PATH_TRAVERSAL rule set, checking the absolute rule before
 * the relative one. The result is true when nothing matches or the matching rule allows it, and
 * false when a matching rule does not. True is also returned when the ElideTraversal flag is set,
 * tainting is off, there is no taint data, no rules exist, or an exception occurs.
 */
package valvirel.core.jaf.path;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.HashMap;

import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;

@Inaccessible
public class PathTraversalBackend {

    @KeepClassMember
    private final static boolean ACTIVE = !Flag.getBoolean("com.obnonex.ElideTraversal"); // true only if not elided

    /**
     * Result for skipped checks and for names with no detected traversal.
     */
    private static final boolean NO_ATTACK = true;

    /**
     * File separator as returned by {@code File.separator}.
     */
    private static final String OS_FILE_SEPARATOR = File.separator;

    public static final String FORWARD_SLASH_FILE_SEPARATOR = "/";

    /**
     * One lexer per separator, built once; where File.separator is "/", both keys collapse into
     * one entry.
     */
    private static final HashMap<String, PathTraversalLexer> LEXERS = getLexers();
    
    private static HashMap<String, PathTraversalLexer> getLexers() {
        final HashMap<String, PathTraversalLexer> map = new HashMap<String, PathTraversalLexer>();
        map.put(OS_FILE_SEPARATOR, new PathTraversalLexer(OS_FILE_SEPARATOR));
        map.put(FORWARD_SLASH_FILE_SEPARATOR, new PathTraversalLexer(FORWARD_SLASH_FILE_SEPARATOR));
        return map;
    }
    
    private boolean isAnyRuleEnabled(final PathTraversalRuleSet ruleSet) {
        return ruleSet != null && !ruleSet.isEmpty();
    }

    public boolean verifyAndApplyAction(final String fileName) {
        if(!ACTIVE) return NO_ATTACK;
        if (fileName == null || fileName.length() == 0) return NO_ATTACK;
        return verifyAndApplyAction(fileName, LEXERS.get(OS_FILE_SEPARATOR));
    }
    
    public boolean verifyAndApplyAction(final String fileName, final String fileSeparator) {
        if(!ACTIVE) return NO_ATTACK;
        if (fileName == null || fileName.length() == 0) return NO_ATTACK;
        // A separator other than the two keys gives a null lexer. Once a rule exists, using it
        // throws inside verifyWithRules, whose catch returns true.
        return verifyAndApplyAction(fileName, LEXERS.get(fileSeparator));
    }

    private boolean verifyAndApplyAction(final String fileName, final PathTraversalLexer lexer) {
        // Without tainting there are no source ranges to judge, so the name passes.
        if (!TaintBackend.isTaintingEnabled()) {
            return NO_ATTACK;
        }

        final TaintData[] taintDataArray = TaintBackend.getTaintData(fileName);

        // Null taint data means no character of the name came from a tracked source.
        if (taintDataArray == null) return NO_ATTACK;
        return verify(fileName, taintDataArray, lexer);
    }

    boolean verify(final String fileName, final TaintData[] taintDataRanges, final PathTraversalLexer pathTraversalLexer) {
        // ACTIVE is checked again because this package-level method can be called directly with
        // prepared taint data.
        if(!ACTIVE) return NO_ATTACK;

        final PathTraversalRuleSet ruleSet = (PathTraversalRuleSet)RuleSet.getRuleSet(RuleType.PATH_TRAVERSAL);
        if(!isAnyRuleEnabled(ruleSet)) return NO_ATTACK;
        
        return verifyWithRules(fileName, taintDataRanges, ruleSet, pathTraversalLexer);
    }

    private boolean verifyWithRules(final String fileName, final TaintData[] taintDataRanges,
                                    final PathTraversalRuleSet ruleSet, final PathTraversalLexer pathTraversalLexer) {
        try {
            // The keys match PathTraversalRuleSet, which stores rules under their lowercased
            // traversal type.
            final PathTraversalRule absoluteRule = (PathTraversalRule)ruleSet.getRule("absolute");
            if (absoluteRule != null) {

                final TaintSources taintSources = absoluteRule.getTaintSources();

                final boolean absAttack = PathTraversalLexer.isAttack(
                        pathTraversalLexer.lexForAbsolutePath(fileName, taintDataRanges, taintSources));
                if (absAttack) {
                    // The logged ranges are narrowed to the sources this rule watches.
                    absoluteRule.logEvent(fileName, TaintData.filterBySources(taintDataRanges, taintSources.getSources()));
                    // An absolute-path hit decides the result without consulting the relative
                    // rule.
                    return absoluteRule.isAllowed();
                }
            }

            final PathTraversalRule dotdotRule = (PathTraversalRule)ruleSet.getRule("relative");
            if (dotdotRule == null) return NO_ATTACK;

            final TaintSources taintSources = dotdotRule.getTaintSources();

            final boolean dotAttack = PathTraversalLexer.isAttack(
                    pathTraversalLexer.lexForRelativePath(fileName, taintDataRanges, taintSources));
            if (!dotAttack) return NO_ATTACK;
            dotdotRule.logEvent(fileName, TaintData.filterBySources(taintDataRanges, taintSources.getSources()));
            return dotdotRule.isAllowed();
        } catch (Exception ex) {
            VMLog.debug(ex);
            VMLog.debug("[PathTraversalBackend] Unexpected exception.Returning 'NO ATTACK' as fail-safe.");
            return NO_ATTACK;
        }
    }
}
