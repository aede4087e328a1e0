/*
 * Base for rules that fire on tainted input; it parses the taint-source part of the rule parameter
 * once, at construction, into a TaintSources. Each named source expands to one or more TaintSource
 * kinds. Unknown names or a repeated name reject the rule, and naming none falls back to the
 * default sources. logEvent builds an event for the rule and attaches the caller's extensions,
 * then descriptions of the taint data. It commits the event unless logging is disabled for the
 * rule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.List;

import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public abstract class TaintedRule extends BaseRule {

    private final TaintSources taintSources;

    public TaintedRule(RuleType ruleType, String parameter, Action action, ArmrActionableRule rule) throws InvalidRuleException {
        super(ruleType, parameter, action, rule);

        // Reads this.parameter, which the superclass constructor sets, so this must run after
        // super.
        taintSources = makeSourcesFromParameter(this.parameter);
    }

    public TaintSources getTaintSources() {
        return taintSources;
    }

    private static TaintSources makeSourcesFromParameter(String parameter) throws InvalidRuleException {
        final TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);

        List<String> sources;
        try {
            sources = parser.getList(ParameterType.TAINT_SOURCE);
        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            // Malformed parameter text is rethrown as an invalid-parameter error that carries the
            // full parameter string.
            throw new InvalidRuleParameterException(parameter, e);
        }

        EnumSet<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);
        for(String source : sources) {
            EnumSet<TaintSource> sourcesFromRule = createTaintSources(source);

            // A name is rejected only when all of its kinds are already present. Because
            // httprequest and httpresponse expand to the same three kinds, listing both fails:
            // after "httprequest" adds SERVLET, HTTP_SERVLET and HTTP_COOKIE, "httpresponse" finds
            // all three present.
            if(taintSources.containsAll(sourcesFromRule)) {
                throw new InvalidRuleException("invalid rule parameter: taint source " + source + " was defined more than once");
            }

            taintSources.addAll(sourcesFromRule);
        }

        if(taintSources.isEmpty()) {
            taintSources = TaintSource.DEFAULT_SOURCES; // no sources given: fall back to the default sources
        }

        return new TaintSources(taintSources);
    }

    /**
     * Matching is exact and case-sensitive, so "Database" or " database" throws.
     */
    public static EnumSet<TaintSource> createTaintSources(String sourceString) throws InvalidRuleException {
        if(sourceString.equals("httprequest")
            || sourceString.equals("httpresponse")) {

            // httprequest/httpresponse both map to the servlet, HTTP servlet and cookie sources
            return EnumSet.of(TaintSource.SERVLET, TaintSource.HTTP_SERVLET, TaintSource.HTTP_COOKIE);
        } else if(sourceString.equals("database")) {
            return EnumSet.of(TaintSource.DATABASE);
        } else if(sourceString.equals("deserialization")) {
            return EnumSet.of(TaintSource.JAVA_DESERIALIZATION, TaintSource.XML_DESERIALIZATION);
        } else {
            throw new InvalidRuleException("invalid source: " + sourceString + " specified for rule parameter");
        }
    }

    /**
     * @param msg           The reason for logging this event.
     * @param taintDataArray The taint-data of the input for which this rule got fired.
     * @param extensions    Extensions to the event.
     */
    public final void logEvent(String msg, TaintData[] taintDataArray, CefExtensionValue... extensions) {
        // Returning here means no event object is built or committed when the rule's logging flag
        // is off.
        if(!shouldLog) return;

        final CefEvent event = makeCefEvent(msg);
        CefExtensionValue.appendExtensions(event, extensions);
        // Taint descriptions are appended after the caller's extensions.
        CefExtensionValue.appendExtensions(event, CefLogUtils.concatenateTaintDescriptions(taintDataArray));
        event.commit();
    }
}
