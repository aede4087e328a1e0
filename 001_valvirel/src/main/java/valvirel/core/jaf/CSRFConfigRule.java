/*
 * Holds one CSRF configuration entry, parsed from its parameter into a type and a list of values,
 * and answers queries that give a non-default result only when the entry's type matches the query.
 * CSRFConfigRuleSet groups these rules by type, calls isRedefinable and hasSameConfigValue to
 * decide whether another entry of a type may be added, and routes its lookups here. The logging
 * methods do nothing and the action is always ALLOW.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.Collections;

import valvirel.core.jaf.csrf.ConfigType;
import valvirel.core.jaf.csrf.Configuration;
import valvirel.core.logging.CefEventType;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CSRFConfigRule implements Rule
{
	private final String parameter;
	private Configuration config;

	public CSRFConfigRule(String parameter) throws InvalidRuleException
	{
		this.parameter = parameter;
		this.config = Configuration.getConfiguration(this.parameter);
	}


	/**
	 * Replaces the parsed configuration, so every later query reads the new type and values.
	 */
	void setConfig(Configuration config)
	{
		this.config = config;
	}


	boolean isURIWhitelisted(String uri)
	{
		if (getConfigType() != ConfigType.WHITELIST)
		{
			return false;
		}

		for (String value : config.getValues())
		{
			boolean whitelisted;
			// The '^' markers on a value pick the match: at both ends a substring test, only at
			// the start a suffix test, only at the end a prefix test, and none an exact match;
			// e.g. "^.css" accepts any URI ending in ".css".
			if (value.charAt(0) == '^' && value.charAt(value.length() - 1) == '^')
			{
				whitelisted = uri.contains(StringUtils.trimCharacter(value, '^'));
			}
			else if (value.charAt(0) == '^')
			{
				whitelisted = uri.endsWith(StringUtils.trimCharacter(value, '^'));
			}
			else if (value.charAt(value.length() - 1) == '^')
			{
				whitelisted = uri.startsWith(StringUtils.trimCharacter(value, '^'));
			}
			else
			{
				whitelisted = uri.equals(value);
			}

			if (whitelisted)
			{
				return true;
			}
		}

		return false;
	}


	public boolean isSingleTokenEnabled()
	{
		if (getConfigType() != ConfigType.SINGLE_TOKEN)
		{
			return false;
		}
		else
		{
			// Only the first value is read; parseBoolean gives false for anything other than
			// "true", ignoring case.
			return Boolean.parseBoolean(config.getValues().get(0));
		}
	}


	public boolean isValidateXRequestedWithHeaderEnabled()
	{
		if (getConfigType() != ConfigType.VALIDATE_X_REQUESTED_WITH_HEADER)
		{
			return false;
		}
		else
		{
			return Boolean.parseBoolean(config.getValues().get(0));
		}
	}


	boolean isMethodEnabled(String method)
	{
		if (getConfigType() != ConfigType.METHODS)
		{
			return false;
		}

		for (String value : config.getValues())
		{
			if (method.equalsIgnoreCase(value))
			{
				return true;
			}
		}

		return false;
	}


	String userDefinedCSRFTokenName()
	{
		if (getConfigType() != ConfigType.CSRF_TOKEN_NAME)
		{
			return null;
		}

		return config.getValues().get(0);
	}


	public ConfigType getConfigType()
	{
		return config.getType();
	}


	protected boolean isRedefinable()
	{
		return (getConfigType() == ConfigType.WHITELIST || getConfigType() == ConfigType.METHODS);
	}


	protected boolean hasSameConfigValue(CSRFConfigRule other)
	{
		// True when the two value lists share at least one entry, e.g. [GET, POST] and [POST];
		// this comparison is case-sensitive, although isMethodEnabled ignores case.
		return (!Collections.disjoint(config.getValues(), other.config.getValues()));
	}


	@Override
	public String getParameter()
	{
		return parameter;
	}


	@Override
	public Action getAction()
	{
		return Action.ALLOW;
	}


	@Override
	public void logRuleLifecycleEvent(CefEventType type)
	{
	}


	@Override
	public void logEvent(String s)
	{
	}


	@Override
	public boolean isAllowed()
	{
		return this.getAction().isAllowed();
	}
}
