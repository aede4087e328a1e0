/*
 * Builds a redirect-servlet rule from its parameter string, rejecting any setup other than the
 * value "external" with at most one option, exclude=subdomains. Once constructed, the rule holds a
 * single immutable flag that says whether hosts under the server's root domain are exempt. When
 * the rule fires, logEvent builds the message and CEF extension fields. Static accessors give the
 * fixed HTTP 403 status and message to send back when a redirect is refused.
 */
package valvirel.core.jaf.redirect;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.Map;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.tainting.TaintData;

@Inaccessible
public class RedirectRule extends TaintedRule
{
	private static final String DEFAULT_MESSAGE_PREFIX = "redirect to ";
	private static final int HTTP_ERROR_CODE = 403;
	private static final String HTTP_ERROR_MESSAGE = "HTTP redirect operation is not allowed";

	static final String DEFAULT_PARAMETER = "external";
	public static final String EXCLUDE_PARAMETER = "exclude";
	public static final String SUBDOMAINS_PARAMETER_VALUE = "subdomains";

	/**
	 * Assigned exactly once on each constructor path: true only when the option exclude=subdomains
	 * is given.
	 */
	private final boolean excludeSubdomains;

	public RedirectRule(String ruleName, Action action, ArmrActionableRule armrActionableRule) throws InvalidRuleException
	{
		super(RuleType.REDIRECT_SERVLET, ruleName, action, armrActionableRule);

		// The inherited parameter field is read only after super(...) has returned; a null or
		// whitespace-only parameter is rejected here, before any parsing.
		if(!containsParameter(parameter)) 
			throw new InvalidRuleParameterException("No parameter specified");
		
		TaintedRuleParameterParser params = new TaintedRuleParameterParser(parameter);
		String externalParameter = params.getValue(ParameterType.SINGLE_VALUE);
		// The single value is compared case-insensitively, so "External" and "EXTERNAL" are
		// accepted.
		if(!externalParameter.equalsIgnoreCase(DEFAULT_PARAMETER))
			throw new InvalidRuleParameterException(parameter);
		
		Map<String, String> configMap;
		try {
			configMap = params.getCaseInsensitiveMap(ParameterType.CONFIG_MAP);
		} catch (TaintedRuleParameterParser.MalformedDataException e) {
			throw new InvalidRuleParameterException(parameter, e);
		}
		
		// Only one config entry is allowed, so a map with two keys fails even if one of them is
		// exclude=subdomains.
		if(configMap.size() > 1)
			throw new InvalidRuleParameterException("Invalid number of parameters: " + parameter);
		
		if(configMap.size() == 1)
		{
			// The key lookup goes through a case-insensitive map, so "EXCLUDE" also matches, but
			// the value must be exactly "subdomains": "Subdomains" throws.
			String val = configMap.get(EXCLUDE_PARAMETER);
			excludeSubdomains = (val != null) && val.equals(SUBDOMAINS_PARAMETER_VALUE);
			if(!excludeSubdomains)
				throw new InvalidRuleParameterException(parameter);
		}
		else 
			excludeSubdomains = false;
	}
	
	private boolean containsParameter(String parameter)
	{
		return parameter != null && parameter.trim().length() > 0;
	}
	
	public static int getHttpErrorCode()
	{
		return HTTP_ERROR_CODE;
	}

	public static String getHttpErrorMessage()
	{
		return HTTP_ERROR_MESSAGE;
	}
	
	public static String getRuleDefaultParameter()
	{
		return DEFAULT_PARAMETER;
	}

	boolean shouldExcludeSubdomains()
	{
		return excludeSubdomains;
	}
	
	void logEvent(String urlStr, TaintData[] taintData, String localIpAddress, String localName, String serverName)
	{
		super.logEvent(DEFAULT_MESSAGE_PREFIX + urlStr, taintData, 
				new CefExtensionValue("redirectLocation", urlStr),
				new CefExtensionValue("localIpAddress", localIpAddress),
				new CefExtensionValue("localName", localName),
				new CefExtensionValue("serverName", serverName));
	}
}
