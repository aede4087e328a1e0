/*
 * Static helpers that copy the values of an HTTP rule into strings, in the order the rule gives
 * them.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrObject;
import renlera.api.http.ArmrHttp;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrRuleReader;

/**
 * Reads the values of an HTTP rule as plain strings.
 */
final class HttpArmrRuleReader {

	private HttpArmrRuleReader() {
	}

	/**
	 * The hosts of a CSRF same-origin rule, in written order.
	 */
	static String[] getCSRFHosts(final ArmrHttp rule) {
		return ArmrRuleReader.toStringArray(rule.getCsrfConfiguration().getHosts());
	}

	/**
	 * The request URIs of the rule; "" stands for every URI.
	 */
	static Iterable<String> getUris(final ArmrHttp rule) {
		// Builds a fresh list on each call, with each URI taken from its object's toString.
		final List<String> uris = new ArrayList<>();
		for (ArmrObject uri : rule.getUriPaths().getArmrObjects()) {
			uris.add(uri.toString());
		}
		return uris;
	}
}
