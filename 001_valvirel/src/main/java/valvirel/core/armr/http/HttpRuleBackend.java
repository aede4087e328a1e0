/*
 * Answers the servlet traps against the HTTP rules loaded at the moment of the call. Each call
 * fetches the HTTP storage afresh and takes the current request URI, or the any-URI key outside a
 * request. It then looks up the targets for the input's name and for any name and runs the value
 * through both, where null means a rule dropped the value. The CR/LF methods instead look up the
 * injection rule of the URI, log an event when the rule asks for one, and tell the caller whether
 * to refuse the header or cookie.
 */
package valvirel.core.armr.http;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.Extensions;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * What the servlet traps ask of the HTTP rules of the current request URI: input validation of
 * parameters, headers, cookies and the method, and the CR/LF check of tainted response headers
 * and cookies. Without HTTP rules every value passes unchanged.
 */
@Inaccessible
public final class HttpRuleBackend {

	private HttpRuleBackend() {
	}

	/**
	 * Looked up on every call, so rules loaded or cleared later take effect on the next value;
	 * null when no HTTP storage is loaded.
	 */
	private static HttpInputValidationStorage inputValidation() {
		final HttpRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.HTTP);
		return storage == null ? null : storage.getInputValidationStorage();
	}

	/**
	 * Outside a servlet request there is no URI, so only targets stored for every URI are found.
	 */
	private static String currentUri() {
		final String uri = ServletServiceEvent.getCurrentHttpRequestURI();
		return uri == null ? HttpInputValidationStorage.ALL_URIS : uri;
	}

	public static boolean isInputValidationEnabled() {
		final HttpInputValidationStorage storage = inputValidation();
		return storage != null && (storage.hasInputValidationRules() || storage.hasMethodValidationRules());
	}

	/**
	 * Runs the value through the target of its name, then through the target for any name.
	 */
	private static String validate(final InputValidationTarget named, final InputValidationTarget anyName, String value) {
		// Once the named target drops the value, the any-name target is skipped. The identity
		// check keeps one target from running twice on the same value.
		if (value != null && named != null) {
			value = named.validate(value);
		}
		if (value != null && anyName != null && anyName != named) {
			value = anyName.validate(value);
		}
		return value;
	}

	/**
	 * @return the value, or null when a rule drops it
	 */
	public static String validateParameter(final String name, final String value) {
		final HttpInputValidationStorage storage = inputValidation();
		if (storage == null || value == null) {
			return value;
		}
		final String uri = currentUri();
		return validate(storage.getTargetForParameter(uri, name),
				storage.getTargetForParameter(uri, HttpInputValidationTargetFactory.ANY_NAME), value);
	}

	/**
	 * @return the values left after validation, or null when none is left
	 */
	public static String[] validateParameter(final String name, final String[] values) {
		if (values == null) {
			return null;
		}
		// Values {"a", "x", "b"}, where a rule drops "x", give {"a", "b"}. If every value is
		// dropped the result is null, not an empty array.
		final List<String> valid = new ArrayList<>(values.length);
		for (String value : values) {
			final String result = validateParameter(name, value);
			if (result != null) {
				valid.add(result);
			}
		}
		return valid.isEmpty() ? null : valid.toArray(new String[0]);
	}

	/**
	 * @return the method, or null when a rule drops the request
	 */
	public static String validateMethod(final String method) {
		final HttpInputValidationStorage storage = inputValidation();
		if (storage == null || method == null) {
			return method;
		}
		// The method target has a single fixed name, so there is no any-name target to run after
		// it.
		return validate(storage.getTargetForMethod(currentUri()), null, method);
	}

	public static String validateRequestHeader(final String name, final String value) {
		final HttpInputValidationStorage storage = inputValidation();
		if (storage == null || value == null || name == null) {
			return value;
		}
		final String uri = currentUri();
		// The name is lower-cased to match the lower-cased header names the factory stores.
		return validate(storage.getTargetForHeader(uri, name.toLowerCase()),
				storage.getTargetForHeader(uri, HttpInputValidationTargetFactory.ANY_NAME), value);
	}

	/**
	 * @return the cookie value, or null when a rule drops the cookie
	 */
	public static String validateCookie(final String name, final String value) {
		final HttpInputValidationStorage storage = inputValidation();
		if (storage == null || value == null) {
			return value;
		}
		final String uri = currentUri();
		return validate(storage.getTargetForCookie(uri, name),
				storage.getTargetForCookie(uri, HttpInputValidationTargetFactory.ANY_NAME), value);
	}

	/**
	 * Validates each name=value pair of a Cookie header; dropped cookies are left out.
	 *
	 * @return the header of the remaining cookies, or null when none is left
	 */
	public static String getValidatedCookieHeader(final String cookieHeader) {
		if (cookieHeader == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(cookieHeader.length());
		// "a=1; b; c=x=2" splits into "a=1", " b" and " c=x=2". " b" has no '=' and is left out,
		// and c's value is "x=2" because only the first '=' splits. If c is dropped the result is
		// "a=1". Kept pairs are trimmed and rejoined with "; ".
		for (String cookie : cookieHeader.split(";")) {
			final int eq = cookie.indexOf('=');
			if (eq < 0) {
				continue;
			}
			final String name = cookie.substring(0, eq).trim();
			final String value = validateCookie(name, cookie.substring(eq + 1).trim());
			if (value != null) {
				sb.append(sb.length() == 0 ? "" : "; ").append(name).append('=').append(value);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	public static boolean shouldPerformCRLFInjectionAttackOnCookies() {
		final HttpRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.HTTP);
		// Only checks that injection rules exist at all, not whether one covers the current URI.
		return storage != null && storage.getInjectionStorage().hasHeaderInjectionRules();
	}

	/**
	 * @return true when the cookie must not be added
	 */
	public static boolean validateCRLFInjectionAttackOnCookies(final String kind, final String cookieName, final String value) {
		return isCRLFInjectionBlocked(kind, cookieName, value);
	}

	/**
	 * @return true when the header must not be set
	 */
	public static boolean validateCRLFInjectionAttackOnHeaders(final String kind, final String headerName, final String value) {
		return isCRLFInjectionBlocked(kind, headerName, value);
	}

	/**
	 * A value holding CR or LF is reported by the injection rule of the URI; it is blocked
	 * unless the rule allows or only detects.
	 */
	private static boolean isCRLFInjectionBlocked(final String kind, final String name, final String value) {
		// Values without CR or LF return at once, before any storage lookup.
		if (value == null || (value.indexOf('\r') < 0 && value.indexOf('\n') < 0)) {
			return false;
		}
		final HttpRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.HTTP);
		final ArmrHttp rule = storage == null ? null : storage.getInjectionStorage().getRule(currentUri());
		if (rule == null) {
			return false;
		}
		// Whether the rule's event limit is exceeded is passed along to the event builder.
		if (ArmrRuleReader.shouldLog(rule)) {
			final CefEvent event = storage.getLogger().buildRuleExecutionEvent(rule, "CRLF injection", CefEventLimits.isAboveLimit(rule));
			event.addExtension(Extensions.REASON, kind);
			event.addExtension(Extensions.HTTP_HEADER_NAME, name);
			event.addExtension(Extensions.PAYLOAD, value);
			CefLogUtils.writeHttpMetadataExtensions(event);
			event.commit();
		}
		final ArmrActionType type = rule.getAction().getActionType();
		// Any other action type, PROTECT included, blocks the value, and the event above is
		// written whatever the action.
		return type != ArmrActionType.ALLOW && type != ArmrActionType.DETECT;
	}
}
