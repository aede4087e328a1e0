/*
 * Receives every HTTP rule and routes it by security feature to one of three sub-storages,
 * remembering the rules they accepted. commit and clear run over all three sub-storages and log
 * link, unlink and unload events for the remembered rules. Equality compares only those rules.
 * HttpRuleBackend reaches the sub-storages through the package-private getters.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;

import java.util.LinkedHashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;

/**
 * The HTTP rules kept by the agent itself: CSRF same-origin rules, validate rules with a crlf
 * check (CR/LF in tainted response headers and cookies) and the other validate rules (request
 * input validation). The sub-storages' own commit results are not used.
 */
public final class HttpRuleStorage extends ArmrBoundedRuleStorage<ArmrHttp> {

	/**
	 * Compared with each check's name: a single crlf check anywhere in a validate rule sends the
	 * whole rule to the injection storage.
	 */
	static final String CRLF_CHECK = "crlf";

	private final CsrfRuleStorage csrfStorage;
	private final HttpInjectionStorage injectionStorage;
	private final HttpInputValidationStorage inputValidationStorage;

	/**
	 * The rules added successfully; they decide isEmpty, equality and the link events.
	 */
	private final Set<ArmrHttp> rules = new LinkedHashSet<>();

	public HttpRuleStorage(final ArmrLogger logger) {
		super(logger);
		csrfStorage = new CsrfRuleStorage(logger);
		injectionStorage = new HttpInjectionStorage(logger);
		inputValidationStorage = new HttpInputValidationStorage(logger);
	}

	@Override
	public boolean addRule(final ArmrHttp rule) {
		final boolean added;
		try {
			if (ArmrHttpFeaturePattern.CSRF.equals(rule.getSecurityFeature())) {
				added = csrfStorage.addRule(rule);
			} else if (ArmrHttpFeaturePattern.INPUT_VALIDATION.equals(rule.getSecurityFeature())) {
				// Each rule goes to exactly one sub-storage, never to both.
				added = hasCrlfCheck(rule) ? injectionStorage.addRule(rule) : inputValidationStorage.addRule(rule);
			} else {
				logger.logRuleLinkFailure(rule, "unsupported HTTP rule feature " + rule.getSecurityFeature(), CefSeverity.LOW);
				return false;
			}
		} catch (IllegalArgumentException e) {
			logger.logRuleLinkFailure(rule, e.getMessage(), CefSeverity.VERY_HIGH);
			return false;
		}
		// Only accepted rules are remembered, so a rejected rule gets no link event on commit and
		// no unlink event on clear.
		if (added) {
			rules.add(rule);
		}
		return added;
	}

	private static boolean hasCrlfCheck(final ArmrHttp rule) {
		for (ArmrObject check : rule.getInputValidation().getValidations().getArmrObjects()) {
			if (CRLF_CHECK.equals(((ArmrNamedValue) check).getName().toString())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return rules.isEmpty();
	}

	@Override
	public boolean commit() {
		// Every sub-storage commits before the link events are logged, and commit reports success
		// regardless.
		csrfStorage.commit();
		injectionStorage.commit();
		inputValidationStorage.commit();
		for (ArmrHttp rule : rules) {
			logger.logRuleLink(rule);
		}
		return true;
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.HTTP;
	}

	@Override
	public void clear() {
		// Event limits are reset and the events logged before the set is emptied; clearing the
		// sub-storages afterwards leaves the whole storage empty.
		for (ArmrHttp rule : rules) {
			CefEventLimits.clear(rule);
			logger.logRuleUnlink(rule);
			logger.logRuleUnload(rule);
		}
		rules.clear();
		csrfStorage.clearRules();
		injectionStorage.clearRules();
		inputValidationStorage.clearRules();
	}

	public CsrfRuleStorage getCsrfStorage() {
		return csrfStorage;
	}

	HttpInjectionStorage getInjectionStorage() {
		return injectionStorage;
	}

	HttpInputValidationStorage getInputValidationStorage() {
		return inputValidationStorage;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof HttpRuleStorage && rules.equals(((HttpRuleStorage) o).rules);
	}

	@Override
	public int hashCode() {
		return rules.hashCode();
	}
}
