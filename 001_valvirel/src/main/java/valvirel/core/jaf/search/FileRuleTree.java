/*
 * Matches file paths against a character trie of file rules keyed by file name. Lookups normalize
 * the path first, and on non-Windows hosts they retry with the raw path. A wildcard matches only
 * within one path segment. When the path walk finds nothing at the root, the code tries the bare
 * file name and then its extension. A rule on a directory covers paths beneath it only at a
 * separator boundary.
 */
package valvirel.core.jaf.search;

import java.io.File;

import valvirel.core.jaf.FileRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleType;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.PathNormalizer;

/**
 * A RuleTree that supports File rules
 */
public class FileRuleTree extends RuleTree 
{
	static final char FILE_TYPE_PREFIX = '.';
	
	@Override
	public void addRule(Rule r)
	{
		FileRule fRule = (FileRule) r;
		// Indexed by getFileName rather than the generic getParameter used by the base class.
		root.addParameter(fRule.getFileName(), r);
	}

	@Override
	public boolean containsRuleType(RuleType type)
	{
		return type == RuleType.FILE_EXEC;
	}

	@Override
	protected RuleNode matchWildCard(RuleNode currentRootNode, String parameter, int stringIndex)
	{
		RuleNode starNode = currentRootNode.getChildNode(WILDCARD); // Check for node with star character.

		RuleNode nextNode = null;
		if((starNode != null) && starNode.hasChildNodes())
		{
			// check if anything else matched from the point where the star was found
			for(int charsTraversed = stringIndex; charsTraversed < parameter.length(); charsTraversed++)
			{
				nextNode = starNode.getChildNode(parameter.charAt(charsTraversed));
				if(nextNode != null)
				{
					nextNode = super.findNode(parameter, starNode, charsTraversed);
					break;
				}
				else if(parameter.charAt(charsTraversed) == File.separatorChar)
					break;
			}
		}
		
		// If the star path gave no rule-bearing node, the match falls back to the file name alone.
		if((nextNode == null) || (nextNode.getRule() == null))
			nextNode = matchFileNameWildCard(currentRootNode, parameter, stringIndex);
		
		return (nextNode != null)? nextNode: starNode;
	}
	
	private RuleNode matchFileNameWildCard(RuleNode currentRootNode, String parameter, int stringIndex)
	{
		RuleNode nextNode = null;
		// Applies only at the root and to paths with a separator, so the fallback is not repeated
		// in nested calls.
		if(currentRootNode.equals(root) && parameter.contains(File.separator))
		{		
			// For "/usr/bin/run.sh" the fallback first looks up "run.sh", then ".sh": lastIndexOf
			// finds the dot inside the file name because the name contains one.
			String fileName =  parameter.substring(parameter.lastIndexOf(File.separatorChar) + 1);
			nextNode = super.findNode(fileName, currentRootNode);

			if(((nextNode == null) || (nextNode.getRule() == null)) && fileName.contains(String.valueOf(FILE_TYPE_PREFIX)))
				nextNode = super.findNode(parameter.substring(parameter.lastIndexOf(FILE_TYPE_PREFIX)), currentRootNode);
		}
		return nextNode;
	}

	@Override
	protected RuleNode findNode(String parameter, RuleNode node)
	{
		String normalizedParameter = PathNormalizer.normalize(parameter);
		// A path that cannot be normalized matches no rule.
		if(normalizedParameter == null)
			return null;

		RuleNode ruleNode = super.findNode(normalizedParameter, node);
		if(isRuleNotFound(ruleNode) && !normalizedParameter.equals(parameter))
		{
			// On Windows only the normalized form is looked up.
			if(!OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
			{
				//In case nothing is found, check if matches for non-normalized path
				ruleNode = super.findNode(parameter, node);
			}
		}
		return ruleNode;
	}
	
	@Override
	protected boolean isRuleApplicableAccordingToNextCharacter(RuleNode node, char nextChar)
	{
		// Rule "/usr/bin" then covers "/usr/bin/ls" (next char is a separator) but not
		// "/usr/binx"; rule "/usr/" covers "/usr/x" because its node value is the separator.
		return nextChar == File.separatorChar || node.getNodeValue() == File.separatorChar; 
	}
}
