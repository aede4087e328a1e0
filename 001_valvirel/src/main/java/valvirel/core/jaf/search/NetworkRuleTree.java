/*
 * Network rule trie whose wildcard jumps ahead to the first later character that continues the
 * star's branch. It then resumes the normal walk from there. It serves the accept, bind, connect
 * and serverbind rule types.
 */
package valvirel.core.jaf.search;

import valvirel.core.jaf.RuleType;

/**
 * A RuleTree that supports Network rules
 */
public class NetworkRuleTree extends RuleTree 
{
	@Override
	protected RuleNode matchWildCard(RuleNode currentRootNode, String parameter, int stringIndex)
	{
		RuleNode starNode = currentRootNode.getChildNode(WILDCARD);
		RuleNode nextNode = null;

		if((starNode != null) && starNode.hasChildNodes())
		{
			// Unlike file rules, there is no separator stop: the star may span any characters
			// before the next match.
			for(int charsTraversed = stringIndex; charsTraversed < parameter.length(); charsTraversed++)
			{
				nextNode = starNode.getChildNode(parameter.charAt(charsTraversed));
				if(nextNode != null)
				{
					nextNode = findNode(parameter, starNode, charsTraversed);
					break;
				}
			}
		}
		
		return (nextNode != null)? nextNode: starNode;
	}

	@Override
	public boolean containsRuleType(RuleType type)
	{
		return type == RuleType.NETWORK_ACCEPT || type == RuleType.NETWORK_BIND || type == RuleType.NETWORK_CONNECT
				|| type == RuleType.NETWORK_SERVERBIND;
	}
}
