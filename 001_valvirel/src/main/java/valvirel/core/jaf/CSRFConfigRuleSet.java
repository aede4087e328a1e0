/*
 * Collects CSRF configuration rules keyed by their configuration type and answers the CSRF
 * settings queries, falling back to defaults when a type is absent. Each set starts with a shared
 * whitelist built once from the known static MIME types, each turned into an ending match. addRule
 * allows one rule per type, except whitelist and method types, which may repeat as long as their
 * values do not overlap. The token name is resolved once and then cached.
 */
package valvirel.core.jaf;

import drlvm.misc.BuildInfo;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import valvirel.core.jaf.csrf.ConfigType;
import valvirel.core.utils.MimeTypeUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CSRFConfigRuleSet extends RuleSet
{
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
	/**
	 * Shared by every instance; it stays null if building it failed, and sets then start empty.
	 */
	private static CSRFConfigRule allowedStaticMimeRule;

	public static final String DEFAULT_CSRF_TOKEN_NAME = "_X-CSRF-TOKEN";

	private final HashMap<ConfigType, LinkedList<CSRFConfigRule>> ruleConfigs = new HashMap<ConfigType, LinkedList<CSRFConfigRule>>();
	private String csrfTokenName;

	static
	{
		// Each MIME type gets a leading '^', so the whitelist matches any URI ending in that type.
		Set<String> mimeTypes = addWildcardPrefixToMIMEs(MimeTypeUtils.getMimeTypeArray());

		try
		{
			allowedStaticMimeRule = new CSRFConfigRule(ConfigType.WHITELIST.toString() + "=" + StringUtils.join(mimeTypes, ","))
			{
				@Override
				protected boolean hasSameConfigValue(CSRFConfigRule other)
				{
					return false;
				}
			};
		}
		catch (InvalidRuleException e)
		{
			VMLog.error("This can never happen! Did we change our CSRF config rules format?");
		}
	};
	

	public CSRFConfigRuleSet()
	{
		try
		{
			if (allowedStaticMimeRule != null)
			{
				addRule(allowedStaticMimeRule);
			}
		}
		catch (InvalidRuleException e)
		{
			VMLog.error("Failed to set the default whitelist for the static MIME types. This ruleSet should be empty at this point!");
		}
	}


	private static Set<String> addWildcardPrefixToMIMEs(String[] array)
	{
		Set<String> set = new HashSet<String>(array.length);
		for (String mimeType : array)
		{
			set.add('^' + mimeType);
		}
		return set;
	}


	@Override
	public Rule getRule(String parameter)
	{
		// Returns the first rule whose parameter equals the given one, ignoring case; the order
		// across types follows HashMap iteration.
		for (Rule rule : getAllRules())
		{
			if (rule.getParameter().equalsIgnoreCase(parameter))
			{
				return rule;
			}
		}
		return null;
	}


	@Override
	public void addRule(Rule compiledRule) throws InvalidRuleException
	{
		// Rules of any other class are ignored without error.
		if (compiledRule instanceof CSRFConfigRule)
		{
			CSRFConfigRule rule = (CSRFConfigRule)compiledRule;
			ConfigType key = rule.getConfigType();

			if (DEBUG_BUILD)
				VMLog.__assert(key != null,
						"ConfigType should never be null. Rule parameter was: " + rule.getParameter());

			// A repeated non-redefinable type is rejected, while whitelist and method types are
			// rejected only when a value overlaps an earlier rule of that type. Because the
			// default whitelist is added first, user whitelists always go through this check.
			if (ruleConfigs.containsKey(key))
			{
				if (!rule.isRedefinable())
				{
					throwInvalidRuleException(compiledRule.getParameter());
				}
				else
				{
					checkDuplicate(rule);
				}
			}

			LinkedList<CSRFConfigRule> rules;
			if ((rules = ruleConfigs.get(key)) == null)
			{
				rules = new LinkedList<CSRFConfigRule>();
				ruleConfigs.put(key, rules);
			}
			rules.add(rule);
		}
	}


	@Override
	public boolean isEmpty()
	{
		return ruleConfigs.isEmpty();
	}


	@Override
	public List<Rule> getAllRules()
	{
		ArrayList<Rule> rules = new ArrayList<Rule>();
		for (ConfigType type : ruleConfigs.keySet())
		{
			rules.addAll(getAllRules(type));
		}
		return rules;
	}


	public boolean containsConfigType(ConfigType key)
	{
		List<CSRFConfigRule> list = getAllRules(key);
		return list != null && !list.isEmpty();
	}


	/**
	 * Returns null for a type with no rules and an empty list only for a null key, so callers must
	 * check for null.
	 */
	private LinkedList<CSRFConfigRule> getAllRules(ConfigType key)
	{
		if (key != null)
		{
			return ruleConfigs.get(key);
		}
		return new LinkedList<CSRFConfigRule>();
	}


	public boolean isURIWhitelisted(String uri)
	{
		List<CSRFConfigRule> rules;
		if ((rules = getAllRules(ConfigType.WHITELIST)) != null)
		{
			for (CSRFConfigRule rule : rules)
			{
				if (rule.isURIWhitelisted(uri))
				{
					return true;
				}
			}
		}
		return false;
	}


	public boolean isMethodProtectionEnabled(String method)
	{
		List<CSRFConfigRule> rules;
		if ((rules = getAllRules(ConfigType.METHODS)) != null)
		{
			for (CSRFConfigRule rule : rules)
			{
				if (rule.isMethodEnabled(method))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}


	public boolean isValidateXRequestedWithHeaderEnabled()
	{
		// With no rule, header validation defaults to on; only the first rule is consulted, since
		// addRule rejects a second one of this type.
		LinkedList<CSRFConfigRule> list = getAllRules(ConfigType.VALIDATE_X_REQUESTED_WITH_HEADER);
		if (list != null)
		{
			return list.getFirst().isValidateXRequestedWithHeaderEnabled();
		}
		else
		{
			return true;
		}
	}


	public boolean isSingleTokenEnabled()
	{
		LinkedList<CSRFConfigRule> list = getAllRules(ConfigType.SINGLE_TOKEN);
		if (list != null)
		{
			return list.getFirst().isSingleTokenEnabled();
		}
		else
		{
			return false;
		}
	}


	public String getCSRFTokenName()
	{
		// Cached after the first call, so rules added later do not change the name.
		if (csrfTokenName != null)
		{
			return csrfTokenName;
		}

		LinkedList<CSRFConfigRule> list = getAllRules(ConfigType.CSRF_TOKEN_NAME);
		// Falls back to the default name when no rule exists or its type yields no name.
		if (list != null && list.getFirst().userDefinedCSRFTokenName() != null)
		{
			csrfTokenName = list.getFirst().userDefinedCSRFTokenName();
		}
		else
		{
			csrfTokenName = DEFAULT_CSRF_TOKEN_NAME;
		}

		return csrfTokenName;
	}


	private void checkDuplicate(CSRFConfigRule rule) throws InvalidRuleException
	{
		List<CSRFConfigRule> conflictingRules = getAllRules(rule.getConfigType());
		for (CSRFConfigRule conflictingRule : conflictingRules)
		{
			if (conflictingRule.hasSameConfigValue(rule))
			{
				throwInvalidRuleException(rule.getParameter());
			}
		}
	}


	private void throwInvalidRuleException(String parameter) throws InvalidRuleException
	{
		throw new InvalidRuleException("Only one CSRF config rule allowed for parameter '" + parameter + "'");
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof CSRFConfigRuleSet))
		{
			return false;
		}

		CSRFConfigRuleSet rhs = (CSRFConfigRuleSet)o;
		// List order is part of equality, so the same rules added in a different order within a
		// type are not equal.
		return ruleConfigs.equals(rhs.ruleConfigs);
	}


	@Override
	public int hashCode()
	{
		return ruleConfigs.hashCode();
	}


	@Override
	public boolean containsRuleType(RuleType type)
	{
		// Only CSRF_STP_CONFIG is reported, whatever rules are held.
		return type == RuleType.CSRF_STP_CONFIG;
	}
}
