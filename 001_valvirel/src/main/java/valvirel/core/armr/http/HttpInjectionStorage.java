/*
 * getRule prefers the rule stored under the exact URI and falls back to the rule under the empty
 * URI, which applies to all URIs. It returns null if neither exists.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;

/**
 * Stores HTTP header injection rules in a map.  Checks for duplicate rules are performed when a
 * new rule is loaded.
 */
@Inaccessible
final class HttpInjectionStorage extends ArmrRuleStorage<ArmrHttp> {

	private static final String ALL_URIS = "";

	private final HashMap<String, ArmrHttp> headerInjectionTargets;

	public HttpInjectionStorage(final ArmrLogger logger) {
		super(logger);
		headerInjectionTargets = new HashMap<>();
	}

	@Override
	public boolean addRule(final ArmrHttp rule) throws IllegalArgumentException {

		// Validation happens per URI before each put, so a duplicate throws partway through and
		// leaves this rule's earlier URIs in the map.
		for (String uri : HttpArmrRuleReader.getUris(rule)) {
			validateRule(rule, uri);
			headerInjectionTargets.put(uri, rule);
		}

		return true;
	}

	@Override
	public boolean isEmpty() {
		return headerInjectionTargets.isEmpty();
	}

	@Override
	public boolean commit() {
		return false;
	}

	private void validateRule(final ArmrHttp rule, final String uri) {

		if (headerInjectionTargets.containsKey(uri)) {
			throw new IllegalArgumentException("Duplicate HTTP injection rule (" + rule.getRuleName() + ") and URI: " + uri);
		}
	}

	ArmrHttp getRule(final String uri) {

		ArmrHttp specificURIRule = headerInjectionTargets.get(uri);

		if (specificURIRule != null) {
			return specificURIRule;
		}

		// The empty-URI entry acts as the catch-all; it is null when no rule targets all URIs.
		return headerInjectionTargets.get(ALL_URIS);
	}

	final boolean hasHeaderInjectionRules() {
		return !headerInjectionTargets.isEmpty();
	}

	void clearRules() {
		headerInjectionTargets.clear();
	}

}
