package valvirel.core.jaf.search;

import java.io.File;

import valvirel.core.jaf.NativeRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.FileUtils;

/*
 * Due to fact that native library rules are always monitored and there's a possibility for the 
 * native lib to be loaded during runtime, we'll need to retrieve the modification status of 
 * the native lib while searching for it.
 */
public class NativeRuleTree extends FileRuleTree 
{
	public boolean nativeWhitelistPresent = false;
	public boolean nativeBlacklistPresent = false;
	
	@Override
	public void addRule(Rule r)
	{
		super.addRule(r);
		
		// Actions other than ALLOW and DENY set neither flag.
		switch(r.getAction())
		{
		case ALLOW:
			nativeWhitelistPresent = true;
			break;

		case DENY:
			nativeBlacklistPresent = true;
			break;
		}
	}
	
	@Override
	protected Rule getRule(String parameter)
	{
		Rule rule = null;

		RuleNode node = findNode(parameter, root);
		rule = (node == null)? null: node.getRule();
		
		if(rule != null)
		{
			File f = new File(parameter);
			String ruleMd5 = ((NativeRule)rule).getMd5sum();
			
			// An empty checksum matches any path. Otherwise the path must be an existing
			// non-directory whose checksum matches, or no rule is returned.
			if(ruleMd5.length() == 0 || (f.exists() && !f.isDirectory() && FileUtils.isChecksumMatch(ruleMd5, f)))
				return rule;
		}

		return null;
	}

	public static boolean isNativeWhitelistPresent()
	{
		// The result depends only on whether an ALLOW rule was added. A DENY rule never changes
		// it.
		NativeRuleTree rs = (NativeRuleTree) RuleSet.getRuleSet(RuleType.FILE_NATIVE);
		if(rs.nativeWhitelistPresent)
			return true;
		if(rs.nativeBlacklistPresent)
			return false;
		return false;
	}

	@Override
	public boolean containsRuleType(RuleType type)
	{
		return type == RuleType.FILE_NATIVE;
	}
}
