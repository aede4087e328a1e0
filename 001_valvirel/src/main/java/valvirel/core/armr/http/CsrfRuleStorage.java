/*
 * Holds at most one CSRF same-origin HTTP rule: the URIs it guards and the source hosts it always
 * accepts. addRule keeps only the first rule. It validates and lowercases that rule's hosts and
 * normalises its URIs, and an empty URI switches on validation of every request. Callers ask
 * shouldValidate for a request URI, isAllowedHost for the source host, isAllowed for the rule's
 * action, and logEvent to report a result. clearRules resets every field, so a later addRule can
 * install a new rule.
 */
package valvirel.core.armr.http;

import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttp;

import drlvm.misc.BuildInfo;
import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
public final class CsrfRuleStorage extends ArmrRuleStorage<ArmrHttp> {

	private static final String PORT_DELIMITER = ":";

	/* Storage content */
	private final HashSet<String> uris = new HashSet<>();
	/**
	 * Replaced rather than mutated on add and clear. It starts empty, so hasAlwaysAllowedHosts is
	 * false until a rule is added.
	 */
	private Set<String> alwaysAllowedHosts = Collections.emptySet();
	private boolean validateAllUris;
	private ArmrHttp csrfHttpRule;

	CsrfRuleStorage(final ArmrLogger logger) {
		super(logger);
	}

	@Override
	public boolean addRule(final ArmrHttp rule) {

		// A second rule is logged and rejected, and the first one stays in force.
		if (csrfHttpRule != null) {
			logger.logRuleLinkFailure(rule, "duplicate attempt to add an HTTP CSRF source origin validation rule", CefSeverity.LOW);
			return false;
		}


		final String[] rawHosts = HttpArmrRuleReader.getCSRFHosts(rule);
		// Lowercases the array in place, so the set built below holds only lowercase hosts.
		StringUtils.toLowerCase(rawHosts);
		for (String host : rawHosts) {
			// One invalid host rejects the whole rule before any field changes, so the storage
			// stays empty.
			if (!validateIPv4OrDomainWithOptionalPort(host)) {
				logger.logRuleLinkFailure(rule, "invalid host in the HTTP CSRF source origin validation rule: " + host, CefSeverity.LOW);
				return false;
			}
		}

		csrfHttpRule = rule;
		addUris(rule);

		alwaysAllowedHosts = new HashSet<>(Arrays.asList(rawHosts));

		if(DEBUG_BUILD) {
			VMLog.debug(LOG_CATEGORY, "Enabled CSRF Same Origin rule with " +
														"action: " + rule.getAction().getActionType());
		}


		return true;

	}

	private void addUris(final ArmrHttp rule) {

		for (String uri : HttpArmrRuleReader.getUris(rule)) {
			// URIs are lowercased and trimmed of '/' in the same way shouldValidate normalises
			// request URIs, so equal paths compare equal.
			uris.add(StringUtils.trimCharacter(uri.toLowerCase(), '/'));
		}

		// A rule URI that trims to nothing, such as "/", makes every request URI subject to
		// validation.
		if (uris.contains("")) {
			validateAllUris = true;
		}
	}

	static boolean validateIPv4OrDomainWithOptionalPort(final String rawHost) {

		String hostNoPort;
		if (rawHost.contains(PORT_DELIMITER)) {
			//is an IP-address with a port or a domain name with a port

			if(rawHost.startsWith(PORT_DELIMITER) || rawHost.endsWith(PORT_DELIMITER)) {
				return false;
			}

			String[] tokens = rawHost.split(PORT_DELIMITER);
			if(tokens.length > 2) {
				return false;
			}

			if(tokens.length == 2 && !StringUtils.isAsciiUnsignedInteger(tokens[1])) {
				return false;
			}

			hostNoPort = tokens[0];
		}
		else {
			//no port - pure domain name or IP-address
			hostNoPort = rawHost;
		}

		return NetworkUtils.isValidIPv4Address(hostNoPort) || NetworkUtils.isValidDomainName(hostNoPort);
	}

	public boolean shouldValidate(final String requestUri) {

		if (validateAllUris) return true;

		// Request URIs are also stripped of surrounding whitespace before the same '/' trimming.
		String lowerCaseUri = requestUri.toLowerCase().trim();
		String trimmedUri = StringUtils.trimCharacter(lowerCaseUri, '/');

		return uris.contains(trimmedUri);
	}

	Set<String> getHosts() {
		return alwaysAllowedHosts;
	}

	public boolean hasAlwaysAllowedHosts() {
		return !alwaysAllowedHosts.isEmpty();
	}

	public boolean isAllowed() {
		// Only a PROTECT action blocks the request; any other action type lets it through. This
		// requires that a rule was added, since csrfHttpRule is otherwise null.
		return csrfHttpRule.getAction().getActionType() != ArmrActionType.PROTECT;
	}

	public boolean isAllowedHost(final String host) {

		// An exact match is tried first, then each allowed host is tested for containing the given
		// host as a domain.
		if (alwaysAllowedHosts.contains(host)){
			return true;
		}

		for (String allowedHost : alwaysAllowedHosts) {
			if (DomainNameUtils.isUrlInDomain(host, allowedHost)) {
				return true;
			}
		}

		if(DEBUG_BUILD) {
			VMLog.debug(LOG_CATEGORY, "Host header not in allowed hosts=" + host);
		}

		return false;
	}

	public void logEvent(final String reason, final String[] headersOrigin, final String[] headersTarget) {

		// The event is built only when the rule asks for logging. Null header arrays are omitted
		// from the event.
		if(ArmrRuleReader.shouldLog(csrfHttpRule)) {

			CefEvent event = logger.buildRuleExecutionEvent(csrfHttpRule, "CSRF Same Origin", CefEventLimits.isAboveLimit(csrfHttpRule));
			event.addExtension("reason", reason);
			if(headersOrigin != null) {
				event.addExtension("httpHeadersOrigin", StringUtils.joinNoEmptyValues(headersOrigin, ","));
			}
			if(headersTarget != null) {
				event.addExtension("httpHeadersTarget", StringUtils.joinNoEmptyValues(headersTarget, ","));
			}
			CefLogUtils.writeHttpMetadataExtensions(event);
			event.commit();

		}

	}

	@Override
	public boolean isEmpty() {
		return csrfHttpRule == null;
	}

	@Override
	public boolean commit() {
		return false;
	}

	void clearRules() {
		uris.clear();
		alwaysAllowedHosts = Collections.emptySet();
		validateAllUris = false;
		csrfHttpRule = null;
	}

	private static final LogCategory LOG_CATEGORY = LogCategory.CSRF_SAME_ORIGIN;
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

}
