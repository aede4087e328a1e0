package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.CSRFConfigRuleSet;
import valvirel.core.jaf.CsrfStpRule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.utils.StringUtils;

/**
 * A backend for enforcing CSRF STP rules
 * 
 */
@Inaccessible
public class CsrfStpBackend
{
    private static final String LOG_MESSAGE_MISSING_SESSION_TOKEN = "Session CSRF token is missing";
    private static final String LOG_MESSAGE_MISSING_REQUEST_TOKEN = "Request CSRF token is missing";
    private static final String LOG_MESSAGE_TOKEN_MISMATCH = "CSRF tokens failed to match";
    private static final String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";
    private static final String REQUEST_URL_HEADER_NAME = "X-Obnonex-Request-URL";
    private static final String X_REQUESTED_WITH_HEADER = "X-Requested-With";
    private static final String SERVLET_RESPONSE_OBJECT_KEY = "_OBNONEX_SERVLET_RESPONSE_OBJECT";

	/**
	 * Compared case-insensitively, so the lower-case protocol returned by URL.getProtocol matches.
	 */
	private final static String[]	SCHEMES_SUPPORTED			= new String[] { "HTTP", "HTTPS" };

    public static boolean isRuleEnabled()
    {
        return !RuleSet.getRuleSet(RuleType.CSRF_STP).isEmpty();
    }

	/**
	 * Tests whether the given scheme is one of the supported schemes
	 * 
	 */
	public boolean isSchemeSupported(String scheme) {
        for (String supportedScheme : SCHEMES_SUPPORTED) {
            if (supportedScheme.equalsIgnoreCase(scheme)) {
                return true;
            }			
		}
		return false;
	}

	/**
	 * Logs the event with the CSRF STP rule.
	 * Returns true if the action should be allowed, false if it should be blocked.
	 */
	public boolean logAndApplyAction(final String targetOrigin, final TaintDescription taintDescription)
	{
		CsrfStpRule csrfStpRule = (CsrfStpRule) RuleSet.getRule(RuleType.CSRF_STP, "");
		// With no CSRF STP rule registered, the action is allowed and nothing is logged.
		if (csrfStpRule == null) return true;
		csrfStpRule.logEvent(targetOrigin, taintDescription);
		return csrfStpRule.isAllowed();
	}
	
	public boolean isURIWhitelisted(final String uri) {
		// Assumes the CSRF_STP_CONFIG rule set is a CSRFConfigRuleSet; any other type throws
		// ClassCastException.
		CSRFConfigRuleSet cs = (CSRFConfigRuleSet) RuleSet.getRuleSet(RuleType.CSRF_STP_CONFIG);
		return cs.isURIWhitelisted(uri);
	}
	
	public boolean isRuleEnforcingProtectionForMethod(final String httpMethod) {
		CSRFConfigRuleSet cs = (CSRFConfigRuleSet) RuleSet.getRuleSet(RuleType.CSRF_STP_CONFIG);
		// An explicit METHODS setting fully overrides the default, including for POST.
		if (cs.containsConfigType(ConfigType.METHODS)) {
			return cs.isMethodProtectionEnabled(httpMethod);
		}
		
		// by default, apply rules only to POST method
		return CSRFHttpMethod.POST == CSRFHttpMethod.resolve(httpMethod);
	}
	
	public boolean isValidateXRequestedWithHeaderEnabled() {
		CSRFConfigRuleSet cs = (CSRFConfigRuleSet) RuleSet.getRuleSet(RuleType.CSRF_STP_CONFIG);
		// Validation of X-Requested-With is on unless the configuration turns it off.
		if (cs.containsConfigType(ConfigType.VALIDATE_X_REQUESTED_WITH_HEADER)) {
			return cs.isValidateXRequestedWithHeaderEnabled();
		}
		return true;
	}
	
	public boolean isSingleTokenEnabled() {
	    CSRFConfigRuleSet cs = (CSRFConfigRuleSet) RuleSet.getRuleSet(RuleType.CSRF_STP_CONFIG);
	    // Single-token mode is off unless the configuration turns it on.
	    return cs.containsConfigType(ConfigType.SINGLE_TOKEN) && cs.isSingleTokenEnabled();
	}
	
	/**
	 * Verifies whether the session token and the request token match
	 */
	public void verifyCSRFTokens(String sessionToken, String requestToken) throws CSRFException
	{
		// The session token is checked first, so when both are missing the session message is
		// reported. The final comparison is exact and case-sensitive.
		if (StringUtils.isNullOrEmpty(sessionToken)) {
			throw new CSRFException(LOG_MESSAGE_MISSING_SESSION_TOKEN);
		}
		if (StringUtils.isNullOrEmpty(requestToken)) {
			throw new CSRFException(LOG_MESSAGE_MISSING_REQUEST_TOKEN);
		}
		if (!requestToken.equals(sessionToken)) {
			throw new CSRFException(LOG_MESSAGE_TOKEN_MISMATCH);
		}
	}

	/**
	 * Returns the name for the request token (the name of the anti-CSRF token parameter in a user's request)
	 *
	 */
	public String getRequestCSRFTokenName()
	{
        return ((CSRFConfigRuleSet) RuleSet.getRuleSet(RuleType.CSRF_STP_CONFIG)).getCSRFTokenName();
	}

    public String getResponseHeaderRequestURL() {
        return REQUEST_URL_HEADER_NAME;
    }

    public String getXRequestedWithHeader() {
        return X_REQUESTED_WITH_HEADER;
    }

    public String getServletResponseKey() {
        return SERVLET_RESPONSE_OBJECT_KEY;
    }

    /**
     * Returns whether the servlet is Tomcat's default servlet
     */
    public boolean isDefaultServlet(final Object servlet) {
        // Matches the exact class name, so subclasses of the default servlet do not count. A null
        // servlet throws NullPointerException.
        return servlet.getClass().getName().equals(TOMCAT_DEFAULT_SERVLET);
    }

}
