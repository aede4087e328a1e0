/*
 * Looks up the XSS HTML rule of a request URI in RuleSet, falling back to the default rule.
 */
package valvirel.core.jaf.xss;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.XSSHTMLRule;

/**
 * Finds the XSS rule of a request URI. The rule set matches a URI exactly, so the fallback to the
 * default rule is done here.
 */
@Inaccessible
public final class XssBackend {

    private XssBackend() {
    }

    /**
     * True when a rule names this URI itself: then even output that is not HTML is lexed.
     */
    public static boolean shouldEnforceHTMLLexing(final String uri) {
        return RuleSet.getRule(RuleType.XSS_HTML, uri) != null;
    }

    /**
     * The rule for the URI, else the default {@code *} rule, else null.
     */
    public static XSSHTMLRule getXSSRuleForURIorDefault(final String uri) {
        // A null URI skips the exact lookup and goes straight to the default rule.
        Rule rule = (uri != null) ? RuleSet.getRule(RuleType.XSS_HTML, uri) : null;
        if (rule == null) {
            rule = RuleSet.getRule(RuleType.XSS_HTML, XSSHTMLRule.DEFAULT_PARAMETER);
        }
        // When neither rule exists, null passes through the cast and is returned.
        return (XSSHTMLRule) rule;
    }
}
