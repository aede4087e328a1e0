/*
 * Converts each kind of ARMR rule into one or more legacy rules. The transfer methods build a
 * parameter string from the rule's targets, data inputs and feature parameters. add then asks the
 * installed environment's RuleFactory for the rule and files it in the set of its type. The caller
 * owns the ruleSets array, which is indexed by RuleType ordinal. An unsupported type is logged and
 * skipped, while an InvalidRuleException from the factory or the set stops the conversion.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrActionableRule;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.process.ArmrProcess;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.api.sql.ArmrSql;
import renlera.impl.constants.ArmrSocketConstants;
import renlera.impl.constants.ArmrSqlConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.env.Environment;
import valvirel.core.jaf.redirect.RedirectRule;
import valvirel.core.jaf.sql.SQLIRuleOptions;
import valvirel.core.logging.CefSeverity;

/**
 * Turns the ARMR rules that the legacy rule sets enforce into legacy rules, made by the
 * environment's RuleFactory. The parameters are those TaintedRuleParameterParser and FileParser
 * read: "value;source=a,b;key=value".
 */
public final class ArmrRuleToLegacyRule {

    /**
     * Stands for a host or port that the socket operation leaves null.
     */
    private static final String ANY = "*";

    private ArmrRuleToLegacyRule() {
    }

    /**
     * One NETWORK_DNS rule per looked-up host; "*.example.com" becomes "example.com", which also
     * covers the subdomains.
     */
    public static boolean transfer(ArmrDns rule, RuleSet[] ruleSets) throws InvalidRuleException {
        for(ArmrObject target : rule.getLookupTarget().getArmrObjects()) {
            String host = target.toString();
            // Only a leading "*." is cut: "*.a.com" gives "a.com", while "a*.com" is passed on as
            // it is.
            if(host.startsWith("*.")) {
                host = host.substring(2);
            }
            add(RuleType.NETWORK_DNS, host, action(rule), rule, ruleSets);
        }
        // Returns true even when add refused an unsupported type for some host.
        return true;
    }

    /**
     * One PATH_TRAVERSAL rule for each traversal kind the rule names.
     */
    public static void transferPathTraversal(ArmrFileSystem rule, RuleSet[] ruleSets) throws InvalidRuleException {
        // Both flags may be set, giving two rules, e.g. "absolute;source=a" and
        // "relative;source=a"; with neither set, no rule is added.
        if(rule.onPathTraversalAbsolute() == ArmrBoolean.TRUE) {
            add(RuleType.PATH_TRAVERSAL, "absolute" + sources(rule), action(rule), rule, ruleSets);
        }
        if(rule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
            add(RuleType.PATH_TRAVERSAL, "relative" + sources(rule), action(rule), rule, ruleSets);
        }
    }

    /**
     * "external", or the value the redirect key gives, with its named values as config entries.
     */
    public static void transferOpenRedirect(ArmrHttp rule, RuleSet[] ruleSets) throws InvalidRuleException {
        // The first unnamed feature parameter replaces the default; named values never do and go
        // only into the config suffix.
        String value = RedirectRule.getRuleDefaultParameter();
        for(ArmrObject o : rule.getFeatureParameters().getArmrObjects()) {
            if(!(o instanceof ArmrNamedValue)) {
                value = o.toString();
                break;
            }
        }
        add(RuleType.REDIRECT_SERVLET, value + sources(rule) + config(rule), action(rule), rule, ruleSets);
    }

    public static void transferAuthenticate(ArmrHttp rule, RuleSet[] ruleSets) throws InvalidRuleException {
        // Takes no parameter, data inputs or feature parameters from the rule.
        add(RuleType.SESSION_PROTECT, "", action(rule), rule, ruleSets);
    }

    /**
     * One HEADER_SERVLET rule "name=value" per named value of the headers key.
     */
    public static void transferSetHeaders(ArmrHttp rule, RuleSet[] ruleSets) throws InvalidRuleException {
        for(ArmrObject o : rule.getFeatureParameters().getArmrObjects()) {
            // Unnamed feature parameters are skipped. Names are not checked for duplicates here;
            // HeaderRuleSet.addRule rejects a second header of the same name in any case.
            if(o instanceof ArmrNamedValue) {
                final ArmrNamedValue header = (ArmrNamedValue) o;
                add(RuleType.HEADER_SERVLET, header.getName() + "=" + header.getValue(), action(rule), rule, ruleSets);
            }
        }
    }

    /**
     * One XSS_HTML rule per request URI; the URI "" (every URI) becomes "*".
     */
    public static void transferXss(ArmrHttp rule, RuleSet[] ruleSets) throws InvalidRuleException {
        for(ArmrObject o : rule.getUriPaths().getArmrObjects()) {
            final String uri = o.toString().length() == 0 ? XSSHTMLRule.DEFAULT_PARAMETER : o.toString();
            // Every URI gets the same sources and config suffix, so two URIs give two rules that
            // differ only before the first ';'.
            add(RuleType.XSS_HTML, uri + sources(rule) + config(rule), action(rule), rule, ruleSets);
        }
    }

    /**
     * The CSRF_STP rule, and one CSRF_STP_CONFIG rule per named value of the csrf key, its name
     * written as the ConfigType ("single-token" is SINGLE_TOKEN) and a list joined with commas.
     */
    public static void transferCsrf(ArmrHttp rule, RuleSet[] ruleSets) throws InvalidRuleException {
        add(RuleType.CSRF_STP, CsrfStpRule.DEFAULT_PARAMETER, action(rule), rule, ruleSets);
        for(ArmrObject o : rule.getFeatureParameters().getArmrObjects()) {
            if(o instanceof ArmrNamedValue) {
                final ArmrNamedValue entry = (ArmrNamedValue) o;
                // Only '-' is replaced, and a list value is joined with commas by text; e.g. the
                // name "a-b" with the list [x, y] gives "a_b=x,y".
                add(RuleType.CSRF_STP_CONFIG, entry.getName().toString().replace('-', '_') + "=" + text(entry.getValue()),
                    action(rule), rule, ruleSets);
            }
        }
    }

    public static void transfer(ArmrLibrary rule, RuleSet[] ruleSets) throws InvalidRuleException {
        for(ArmrObject path : rule.getLibraryList().getArmrObjects()) {
            // The library, marshal and process conversions ignore add's result, so an unsupported
            // type is logged and the loop goes on with the next item.
            add(RuleType.FILE_NATIVE, path.toString(), action(rule), rule, ruleSets);
        }
    }

    public static void transfer(ArmrMarshal rule, RuleSet[] ruleSets) throws InvalidRuleException {
        for(ArmrObject type : rule.getDeserializeTypes().getArmrObjects()) {
            add(RuleType.DESERIAL_HARDEN, type.toString(), action(rule), rule, ruleSets);
        }
    }

    public static void transfer(ArmrProcess rule, RuleSet[] ruleSets) throws InvalidRuleException {
        for(ArmrObject path : rule.getProcessList().getArmrObjects()) {
            add(RuleType.FILE_EXEC, path.toString(), action(rule), rule, ruleSets);
        }
    }

    /**
     * connect, bind, listen and accept give "host:port" rules of NETWORK_CONNECT, _BIND,
     * _SERVERBIND and _ACCEPT. An action with the upgrade-tls attribute gives a NETWORK_TLSUPGRADE
     * rule "sourceport=N" (0 for any port), one with the secure attribute a NETWORK_TCPTOSSL rule.
     * False when the environment does not support the type.
     */
    public static boolean transfer(ArmrSocket rule, RuleSet[] ruleSets) throws InvalidRuleException {
        final ArmrSocketOperation operation = rule.getOperation();
        final boolean isBind = ArmrSocketConstants.BIND_KEY.equals(operation.getOperationName());
        // A bind uses the client-side target; every other operation uses the server-side one.
        final ArmrSocketType side = isBind ? ArmrSocketType.CLIENT : ArmrSocketType.SERVER;
        // e.g. a null port gives "*" and the address "::1" gives "0:0:0:0:0:0:0:1", so the
        // parameter becomes "0:0:0:0:0:0:0:1:*".
        final String host = operation.getTargetHost(side) == null ? ANY : fullTextForm(operation.getTargetHost(side).toString());
        final String port = operation.getTargetPort(side) == null ? ANY : operation.getTargetPort(side).toString();

        final ArmrAction armrAction = rule.getAction();
        // Attributed actions are decided before the operation name, so they never produce a
        // NETWORK_BIND, CONNECT, SERVERBIND or ACCEPT rule.
        if(armrAction instanceof ArmrActionWithAttribute) {
            if(((ArmrActionWithAttribute) armrAction).getAttribute() == ArmrActionAttribute.UPGRADE_TLS) {
                // e.g. port 8443 gives "sourceport=8443", and a null port gives "sourceport=0".
                return add(RuleType.NETWORK_TLSUPGRADE, "sourceport=" + (ANY.equals(port) ? "0" : port), action(rule), rule, ruleSets);
            }
            // Any attribute other than UPGRADE_TLS ends up here.
            return add(RuleType.NETWORK_TCPTOSSL, host + ":" + port, action(rule), rule, ruleSets);
        }

        final RuleType type;
        if(isBind) {
            type = RuleType.NETWORK_BIND;
        } else if(ArmrSocketConstants.CONNECT_KEY.equals(operation.getOperationName())) {
            type = RuleType.NETWORK_CONNECT;
        } else if(ArmrSocketConstants.LISTEN_KEY.equals(operation.getOperationName())) {
            type = RuleType.NETWORK_SERVERBIND;
        } else {
            // Any operation name that is not bind, connect or listen becomes an accept rule.
            type = RuleType.NETWORK_ACCEPT;
        }
        return add(type, host + ":" + port, action(rule), rule, ruleSets);
    }

    /**
     * An IPv6 address as the backends compare it (InetAddress.getHostAddress): "::1" is
     * "0:0:0:0:0:0:0:1". Host names and patterns with '*' stay as written.
     */
    private static String fullTextForm(String host) {
        // Without ':' the value cannot be an IPv6 literal, and a '*' pattern would not parse, so
        // both cases skip InetAddress.
        if(host.indexOf(':') < 0 || host.indexOf('*') >= 0) {
            return host;
        }
        try {
            // For an address literal, getByName parses the text without a name lookup; anything
            // else containing ':' fails to parse and is kept as written.
            return InetAddress.getByName(host).getHostAddress();
        } catch(UnknownHostException e) {
            return host;
        }
    }

    /**
     * "vendor;source=...;DETECTION_MODE=mode[;PERMIT=value]", the keys being the SQLIRuleOptions
     * names. A protect action in attempts mode disconnects.
     */
    public static void transfer(ArmrSql rule, RuleSet[] ruleSets) throws InvalidRuleException {
        // The sources follow the database name directly, ahead of the options.
        final StringBuilder parameter = new StringBuilder(rule.getDatabase().toString()).append(sources(rule));
        if(rule.getDetectionMode() != null) {
            parameter.append(';').append(SQLIRuleOptions.DETECTION_MODE.getName()).append('=').append(rule.getDetectionMode());
        }
        if(rule.getPermit() != null) {
            parameter.append(';').append(SQLIRuleOptions.PERMIT_OPTION.getName()).append('=').append(rule.getPermit());
        }
        Action action = action(rule);
        // Only DENY is changed. Any other action in attempts mode keeps its value, and without a
        // detection mode nothing changes.
        if(action == Action.DENY && ArmrSqlConstants.ATTEMPTS.equals(rule.getDetectionMode())) {
            action = Action.DISCONNECT;
        }
        add(RuleType.SQLI_DATABASE, parameter.toString(), action, rule, ruleSets);
    }

    private static boolean add(RuleType type, String parameter, Action action, ArmrActionableRule rule, RuleSet[] ruleSets)
            throws InvalidRuleException {
        // The ARMR rule is passed along with the type, parameter and action; the fourth argument
        // is always null from this class.
        final Rule legacyRule = Environment.getEnvironment().getRuleFactory().createRuleImpl(type, parameter, action, null, rule);
        // UNSUPPORTED is a shared marker compared by identity; the failure is logged at LOW
        // severity instead of failing the load.
        if(legacyRule == Rule.UNSUPPORTED) {
            new ArmrLogger().logRuleLinkFailure(rule, "rule type " + type.getReadableName() + " is unsupported", CefSeverity.LOW);
            return false;
        }
        // Assumes ruleSets has a slot for every RuleType in ordinal order, as
        // JavaApplicationFirewall.createRuleSets builds it. addRule may still throw, e.g. for a
        // duplicate header.
        ruleSets[type.ordinal()].addRule(legacyRule);
        return true;
    }

    private static Action action(ArmrActionableRule rule) {
        return Action.fromArmrAction(rule.getAction());
    }

    /**
     * ";source=a,b" from the rule's inputs, or "".
     */
    private static String sources(ArmrActionableRule rule) {
        final ArmrList inputs = rule.getDataInputs();
        // A null input list and an empty one both give "", so the parameter carries no source key.
        if(inputs == null || inputs.size() == 0) {
            return "";
        }
        return ";" + TaintedRuleParameterParser.SOURCE_KEY + "=" + text(inputs);
    }

    /**
     * ";key=value" for each named value of the feature key.
     */
    private static String config(ArmrHttp rule) {
        final StringBuilder sb = new StringBuilder();
        // Unnamed parameters are skipped; e.g. the named values k=v and m=[a, b] give
        // ";k=v;m=a,b".
        for(ArmrObject o : rule.getFeatureParameters().getArmrObjects()) {
            if(o instanceof ArmrNamedValue) {
                sb.append(';').append(((ArmrNamedValue) o).getName()).append('=').append(text(((ArmrNamedValue) o).getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * A list as its items joined with commas, any other value as written.
     */
    private static String text(ArmrObject value) {
        if(!(value instanceof ArmrList)) {
            // A null value becomes "null" through String.valueOf.
            return String.valueOf(value);
        }
        final StringBuilder sb = new StringBuilder();
        for(ArmrObject item : ((ArmrList) value).getArmrObjects()) {
            // A comma goes before each item once something has been written, e.g. [a, b, c] gives
            // "a,b,c".
            sb.append(sb.length() == 0 ? "" : ",").append(item);
        }
        return sb.toString();
    }
}
