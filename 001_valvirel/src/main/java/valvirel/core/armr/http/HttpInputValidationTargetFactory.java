/*
 * Builds the input validation targets of one validate rule. First the list of names is made: the
 * fixed METHOD name, the rule's target names, or the any-name entry. Then, for each name, one
 * array of stages is built from the rule's checks, all of them sharing one PipelineAction. A
 * target is made for every pair of URI and name, so a rule with two URIs and three names gives six
 * targets.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrHttpValidationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Turns a validate rule into one target per URI and input name, each holding one stage per check:
 * length: n (at most n characters), pattern: "regex" (the whole value matches) or
 * values: ["v", ...] (one of these). Without names the targets are for any name ("").
 */
final class HttpInputValidationTargetFactory {

	/**
	 * The empty name marks targets that apply to every input name; HttpRuleBackend looks it up
	 * after the named target.
	 */
	static final String ANY_NAME = "";

	/**
	 * Stages that only log come first, so they log before a later stage drops the value.
	 */
	private static final List<ArmrActionType> RANKING = Arrays.asList(ArmrActionType.DETECT, ArmrActionType.ALLOW, ArmrActionType.CORRECT, ArmrActionType.PROTECT);

	private HttpInputValidationTargetFactory() {
	}

	/**
	 * Method targets are named after METHOD.name(), which HttpInputValidationStorage looks up,
	 * while the logged type is its ARMR name. Header names are lower-cased. An unknown check
	 * throws IllegalArgumentException.
	 */
	static InputValidationTarget[] createTargets(final ArmrHttp rule, final ArmrLogger logger) {
		final ArmrHttpInputValidation validation = rule.getInputValidation();
		final ArmrHttpValidationType type = validation.getType();
		final List<String> names = new ArrayList<>();
		// For METHOD the rule's target names are not read, and the single target name is the enum
		// constant's name.
		if (type == ArmrHttpValidationType.METHOD) {
			names.add(ArmrHttpValidationType.METHOD.name());
		} else {
			for (String name : ArmrRuleReader.toStringArray(validation.getTargetNames())) {
				// Header names are lower-cased here and again on lookup in HttpRuleBackend, so
				// "Content-Type" and "content-type" meet.
				names.add(type == ArmrHttpValidationType.HEADERS ? name.toLowerCase() : name);
			}
		}
		if (names.isEmpty()) {
			names.add(ANY_NAME);
		}

		final List<InputValidationTarget> targets = new ArrayList<>();
		for (String name : names) {
			// Stages are built once per name. Each URI gets a shallow clone, so each target can
			// grow or sort its own array without touching the others, while the stage objects stay
			// shared.
			final PipelineStage<String>[] stages = createStages(rule, type.getName().toString(), name, logger);
			for (String uri : HttpArmrRuleReader.getUris(rule)) {
				// A rule with no URIs yields no target for this name.
				targets.add(new InputValidationTarget(InputValidationKey.keyFor(uri, name), stages.clone()));
			}
		}
		return targets.toArray(new InputValidationTarget[0]);
	}

	/**
	 * toArray over the raw PipelineStage array type needs an unchecked conversion to
	 * PipelineStage<String>[].
	 */
	@SuppressWarnings("unchecked")
	private static PipelineStage<String>[] createStages(final ArmrHttp rule, final String validationType, final String name, final ArmrLogger logger) {
		final ArmrActionType actionType = rule.getAction().getActionType();
		// The ranking is the action type's position in RANKING, e.g. DETECT 0 and PROTECT 3. A
		// type not in the list gets -1 from indexOf and sorts before all of them.
		final PipelineAction<String> action = new PipelineAction<String>(validationType, rule, name, RANKING.indexOf(actionType), logger) {
			@Override
			public boolean isAllowed() {
				// Only PROTECT drops a failing value; with DETECT, ALLOW or CORRECT the stage
				// passes on the action's output.
				return actionType != ArmrActionType.PROTECT;
			}
		};

		final List<PipelineStage<String>> stages = new ArrayList<>();
		for (ArmrObject check : rule.getInputValidation().getValidations().getArmrObjects()) {
			// Each check is cast to ArmrNamedValue; the stage's description is the check's own
			// text.
			stages.add(new PipelineStage<>(check.toString(), createCheck((ArmrNamedValue) check), action));
		}
		return stages.toArray(new PipelineStage[0]);
	}

	private static Predicate<String> createCheck(final ArmrNamedValue check) {
		final String name = check.getName().toString();
		final ArmrObject value = check.getValue();
		// The name and the value's type must agree: "length" with an integer, "pattern" with a
		// string, "values" with a list. Any other pairing reaches the throw at the end.
		if ("length".equals(name) && value instanceof ArmrInteger) {
			final int maxLength = ((ArmrInteger) value).intValue();
			return new Predicate<String>() {
				@Override
				public boolean test(String v) {
					// With length: 5, "abcde" passes and "abcdef" fails.
					return v.length() <= maxLength;
				}
			};
		} else if ("pattern".equals(name) && value instanceof ArmrString) {
			// Compiled once per check; an invalid expression throws PatternSyntaxException, which
			// is an IllegalArgumentException. matches() needs the whole value to match, so
			// "[0-9]+" rejects "12a".
			final Pattern pattern = Pattern.compile(value.toString());
			return new Predicate<String>() {
				@Override
				public boolean test(String v) {
					return pattern.matcher(v).matches();
				}
			};
		} else if ("values".equals(name) && value instanceof ArmrList) {
			// Membership is exact and case-sensitive, and duplicates in the list collapse in the
			// set.
			final Set<String> values = new HashSet<>(Arrays.asList(ArmrRuleReader.toStringArray((ArmrList) value)));
			return new Predicate<String>() {
				@Override
				public boolean test(String v) {
					return values.contains(v);
				}
			};
		}
		throw new IllegalArgumentException("invalid input validation check " + check);
	}
}
