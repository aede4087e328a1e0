/*
 * Fetches the HTTP rule storage, passes a target origin and optional form input origins and values
 * to its CSRF storage for logging, then returns whether that storage allows the action.
 */
package valvirel.core.jaf.csrf;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;

@Inaccessible
public final class CSRFOriginsBackend
{
	public static HttpRuleStorage getHttpRuleStorage() {
	    return (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
	}

    public static boolean applyAction(final String targetOrigin, String[] formInputsOriginsArray, String[] formInputsValuesArray) {
        HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
        httpRuleStorage.getCsrfStorage().logEvent(targetOrigin, formInputsOriginsArray, formInputsValuesArray);
        return httpRuleStorage.getCsrfStorage().isAllowed();
    }

    public static boolean applyAction(final String origin) {
        // Passes null for both form input arrays, so only the origin is logged.
        return applyAction(origin, null, null);
    }
}
