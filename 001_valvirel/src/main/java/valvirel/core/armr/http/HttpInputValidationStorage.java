/*
 * Indexes input-validation targets by kind (parameter, cookie, header or method) in two maps per
 * kind. One map is keyed by URI and name, the other by name alone for targets whose URI is empty.
 * Targets that share a key merge their pipeline stages. commit first copies each all-URI target's
 * stages into every URI-specific target with the same name, then commits all targets. A lookup
 * that finds a URI-specific target therefore also runs the all-URI checks, even though it returns
 * that target and never consults the name-only map.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpValidationType;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.logging.CefSeverity;

/**
 * Stores all InputValidationTargets. A validation target is either for a specific URI and HTTP input point
 * (parameter, cookie, header or method) or it applies to all URIs if its URI is "".
 *
 */

@Inaccessible
final class HttpInputValidationStorage extends ArmrRuleStorage<ArmrHttp> {

	/**
	 * Package-visible so other classes can recognise an all-URI target.
	 */
	static final String ALL_URIS = "";

	private final HashMap<InputValidationKey, InputValidationTarget> parameterTargets;
	private final HashMap<InputValidationKey, InputValidationTarget> cookieTargets;
	private final HashMap<InputValidationKey, InputValidationTarget> headerTargets;
	private final HashMap<InputValidationKey, InputValidationTarget> methodTargets;

	private final HashMap<String, InputValidationTarget> parameterTargetForAll;
	private final HashMap<String, InputValidationTarget> cookieTargetForAll;
	private final HashMap<String, InputValidationTarget> headerTargetForAll;
	private final HashMap<String, InputValidationTarget> methodTargetForAll;

	/**
	 * Parameter, cookie and header rules share this one flag, so adding a cookie rule also lets
	 * parameter and header lookups proceed to the maps.
	 */
	private boolean hasInputValidationRules;
	private boolean hasMethodValidationRules;

	HttpInputValidationStorage(final ArmrLogger logger) {

		super(logger);

		parameterTargets = new HashMap<>();
		cookieTargets = new HashMap<>();
		headerTargets = new HashMap<>();
		methodTargets = new HashMap<>();

		parameterTargetForAll = new HashMap<>();
		cookieTargetForAll = new HashMap<>();
		headerTargetForAll = new HashMap<>();
		methodTargetForAll = new HashMap<>();
	}

	@Override
	public boolean addRule(final ArmrHttp rule) {

		ArmrHttpValidationType type = rule.getInputValidation().getType();

		// Any other validation type is logged at very high severity, and the rule is rejected
		// without adding anything.
		if (type == ArmrHttpValidationType.PARAMETERS || type == ArmrHttpValidationType.COOKIES || type == ArmrHttpValidationType.HEADERS || type == ArmrHttpValidationType.METHOD) {

			InputValidationTarget[] validationTargets = HttpInputValidationTargetFactory.createTargets(rule, logger);

			// The flag is set once per created target, so a rule that yields no targets leaves
			// both flags unchanged.
			for (InputValidationTarget validationTarget : validationTargets) {
				addTarget(type, validationTarget);
				setRuleStorageState(type);
			}
		}
		else {
			logger.logRuleLinkFailure(rule, "Invalid validation type from ARMR Http rule: " + type, CefSeverity.VERY_HIGH);
			return false;
		}

		return true;
	}

	private void setRuleStorageState(final ArmrHttpValidationType type) {
		switch (type) {
			case PARAMETERS:
			case HEADERS:
			case COOKIES:
				hasInputValidationRules = true;
				break;
			case METHOD:
				hasMethodValidationRules = true;
				break;
			default:
				break;
		}
	}

	private void addTarget(final ArmrHttpValidationType type, final InputValidationTarget target) {

		InputValidationKey targetKey = target.getKey();

		if (targetKey.getUri().equals(ALL_URIS)) {
			HashMap<String, InputValidationTarget> mapForAllUris = getMapForAllUris(type);
			InputValidationTarget ruleTarget = mapForAllUris.get(targetKey.getName());

			// A second target for the same name appends its stages to the stored one instead of
			// replacing it, so both rules' checks run.
			if (ruleTarget != null) {
				ruleTarget.addValidationStages(target.getValidationStages());
			}
			else {
				mapForAllUris.put(targetKey.getName(), target);
			}
		}
		else {
			HashMap<InputValidationKey, InputValidationTarget> map = getMapForSpecificTarget(type);

			if (map.containsKey(targetKey)) {
				InputValidationTarget ruleTarget = map.get(targetKey);
				ruleTarget.addValidationStages(target.getValidationStages());
			}
			else {
				map.put(targetKey, target);
			}
		}
	}

	private HashMap<InputValidationKey, InputValidationTarget> getMapForSpecificTarget(final ArmrHttpValidationType type) {

		switch (type) {

			case PARAMETERS:
				return parameterTargets;

			case COOKIES:
				return cookieTargets;

			case HEADERS:
				return headerTargets;

			case METHOD:
				return methodTargets;

			default:
				// Not reached through addRule, which admits only the four handled types.
				throw new IllegalArgumentException("Invalid validation type: " + type);
		}
	}

	private HashMap<String, InputValidationTarget> getMapForAllUris(final ArmrHttpValidationType type) {

		switch (type) {

			case PARAMETERS:
				return parameterTargetForAll;

			case COOKIES:
				return cookieTargetForAll;

			case HEADERS:
				return headerTargetForAll;

			case METHOD:
				return methodTargetForAll;

			default:
				throw new IllegalArgumentException("Invalid validation type: " + type);
		}
	}

	InputValidationTarget getTargetForParameter(final String uri, final String parameterName) {

		if (!hasInputValidationRules) {
			return null;
		}

		// The exact URI and name key is tried first, then the name-only map for all-URI targets.
		// Null means no validation applies.
		InputValidationKey key = InputValidationKey.keyFor(uri, parameterName);
		InputValidationTarget target = parameterTargets.get(key);

		if (target != null) {
			return target;
		}
		else {
			target = parameterTargetForAll.get(key.getName());

			if (target != null) {
				return target;
			}
		}

		return null;
	}

	InputValidationTarget getTargetForCookie(final String uri, final String cookieName) {

		if (!hasInputValidationRules) {
			return null;
		}

		InputValidationKey key = InputValidationKey.keyFor(uri, cookieName);
		InputValidationTarget target = cookieTargets.get(key);

		if (target != null) {
			return target;
		}
		else {
			target = cookieTargetForAll.get(key.getName());

			if (target != null) {
				return target;
			}
		}

		return null;
	}

	InputValidationTarget getTargetForHeader(final String uri, final String headerName) {

		if (!hasInputValidationRules) {
			return null;
		}

		InputValidationKey key = InputValidationKey.keyFor(uri, headerName);
		InputValidationTarget target = headerTargets.get(key);

		if (target != null) {
			return target;
		}
		else {
			target = headerTargetForAll.get(key.getName());

			if (target != null) {
				return target;
			}
		}

		return null;
	}

	InputValidationTarget getTargetForMethod(final String uri) {

		if (!hasMethodValidationRules) {
			return null;
		}

		// Method targets use the enum name "METHOD" as their name, so each URI has at most one
		// method target, plus one for all URIs.
		InputValidationKey key = InputValidationKey.keyFor(uri, ArmrHttpValidationType.METHOD.name());
		InputValidationTarget target = methodTargets.get(key);

		if (target != null) {
			return target;
		}
		else {
			target = methodTargetForAll.get(key.getName());

			if (target != null) {
				return target;
			}
		}

		return null;
	}

	final boolean hasInputValidationRules() {
		return hasInputValidationRules;
	}

	final boolean hasMethodValidationRules() {
		return hasMethodValidationRules;
	}

	/**
	 * Inlining runs before any commit, so each URI-specific target is committed once, holding both
	 * its own stages and the all-URI stages for its name.
	 */
	@Override
	public boolean commit() {

		//parameters
		inlineStages(parameterTargetForAll.values(), parameterTargets);
		commit(parameterTargets.values());

		//cookies
		inlineStages(cookieTargetForAll.values(), cookieTargets);
		commit(cookieTargets.values());

		//headers
		inlineStages(headerTargetForAll.values(), headerTargets);
		commit(headerTargets.values());

		//method
		inlineStages(methodTargetForAll.values(), methodTargets);
		commit(methodTargets.values());

		//all-uri rules are committed last
		commit(parameterTargetForAll.values());
		commit(cookieTargetForAll.values());
		commit(headerTargetForAll.values());
		commit(methodTargetForAll.values());

		return true;
	}

	/**
	 * Example: an all-URI target for "id" with stages [A] appends A to the URI-specific targets
	 * ("/a","id") and ("/b","id"), while ("/a","name") is left untouched. Each all-URI target
	 * scans the whole URI-specific map.
	 */
	private static void inlineStages(final Collection<InputValidationTarget> targetsForAll,
			final HashMap<InputValidationKey, InputValidationTarget> targetsForUri) {

		// With no all-URI targets of this kind there is nothing to copy, which skips the scans.
		if (targetsForAll.isEmpty()) {
			return;
		}

		for (InputValidationTarget targetForAll : targetsForAll) {
			ArrayList<InputValidationTarget> uriTargets = getInputValidationTargetsByName(targetsForUri, targetForAll.getName());
			PipelineStage[] stagesToAdd = targetForAll.getValidationStages();

			for (InputValidationTarget uriTarget : uriTargets) {
				uriTarget.addValidationStages(stagesToAdd);
			}
		}
	}

	private static ArrayList<InputValidationTarget> getInputValidationTargetsByName(final HashMap<InputValidationKey, InputValidationTarget> inputValidationTargets,
			final String name) {

		ArrayList<InputValidationTarget> targets = new ArrayList<>();

		for (InputValidationTarget target : inputValidationTargets.values()) {
			if (target.getName().equals(name)) {
				targets.add(target);
			}
		}

		return targets;
	}


	private static void commit(final Collection<InputValidationTarget> targets) {
		for (InputValidationTarget target : targets) {
			target.commit();
		}
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Resetting both flags makes every lookup return null immediately until new rules are added.
	 */
	void clearRules() {
		parameterTargets.clear();
		cookieTargets.clear();
		headerTargets.clear();
		methodTargets.clear();

		parameterTargetForAll.clear();
		cookieTargetForAll.clear();
		headerTargetForAll.clear();
		methodTargetForAll.clear();

		hasInputValidationRules = false;
		hasMethodValidationRules = false;
	}

}
