/*
 * Abstract RuleSet that stores each rule in a character trie at the node reached by its parameter.
 * Lookup walks the query one character at a time. It returns an exact full match at once, or else
 * the last fallback remembered, either a wildcard child or a prefix rule the subclass hook
 * accepts. Subclasses change matching through matchWildCard and
 * isRuleApplicableAccordingToNextCharacter. Equality and hashing both compare the flattened rule
 * list.
 */
package valvirel.core.jaf.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;

public abstract class RuleTree extends RuleSet
{
	protected RuleNode root;
	static final char WILDCARD = '*';	// Not sure this class needs to know this character and its role
	
	protected RuleTree()
	{
		root = new RuleNode();
	}
	
	@Override
	public void addRule(Rule r)
	{
		root.addParameter(r.getParameter(), r);
	}

	@Override
	protected Rule getRule(String parameter)
	{
		RuleNode node = findNode(parameter, root);
		return node == null ? null : node.getRule();
	}
	
	@Override
	public boolean isEmpty()
	{
		// A tree with no children under the root holds no rules.
		return !root.hasChildNodes();
	}
	
	protected RuleNode findNode(String parameter, RuleNode node)
	{
		return findNode(parameter, node, 0);
	}
	
	protected RuleNode findNode(String parameter, RuleNode node, int stringIndex)
	{
		RuleNode foundRule = null;
		RuleNode currentRootNode = node;

		// Example with rules "a*" and "abc": "abc" returns the "abc" node at its last character.
		// For "abd", the "a*" node is recorded at index 1; 'd' then has no child, so that node is
		// returned. An empty parameter returns null.
		for(int charsTraversed = stringIndex; charsTraversed < parameter.length(); charsTraversed++)
		{
			char ch = parameter.charAt(charsTraversed);
			
			node = currentRootNode.getChildNode(ch);
			// The fallback is recorded before descending, so a later wildcard or prefix match
			// replaces an earlier one.
			RuleNode nextRuleSpecific = matchWildCard(currentRootNode, parameter, charsTraversed);

			if(nextRuleSpecific != null && nextRuleSpecific.getRule() != null)
			{
				foundRule = nextRuleSpecific;
			}
			
			if(node == null)
				break;

			if(node.getRule() != null)
			{
				// Reaching a rule on the final character is an exact match and wins over any
				// fallback.
				if(charsTraversed == parameter.length() - 1)
				{
					return node;
				}
				else if(isRuleApplicableAccordingToNextCharacter(node, parameter.charAt(charsTraversed+1)))
				{
					foundRule = node;
				}
			}

			currentRootNode = node;
		}

		return foundRule;
	}

	@Override
	public List<Rule> getAllRules()
	{
		try {
			return getAllRules(root, false);
		} catch (InvalidRuleException e) {
			// With validation off, the shown traversal never throws, so this branch returns null
			// only for exceptions from elsewhere.
			return null;
		}
	}
	
	private List<Rule> getAllRulesAndValidate() throws InvalidRuleException
	{
		return getAllRules(root, true);
	}
	
	private List<Rule> getAllRules(RuleNode root, boolean validateRules) throws InvalidRuleException
	{
		List<Rule> rules = new ArrayList<Rule>();
		// Iterative depth-first walk: the stack saves each parent's iterator, so sibling nodes
		// resume after a subtree is finished.
		Stack<Iterator<Map.Entry<Character,RuleNode>>> stack = new Stack<Iterator<Map.Entry<Character,RuleNode>>>();
		Stack<Character> expectedRuleStringStack = null;
		
		Iterator<Map.Entry<Character, RuleNode>> iterator = root.children.entrySet().iterator();
		if(validateRules)
			expectedRuleStringStack = new Stack<Character>();
		
		while(true)
		{
			if(!(stack.empty()))
			{
				// The character stack is popped in step with the iterator stack, so it always
				// spells the path to the current level.
				iterator = stack.pop();
				if(validateRules)
					expectedRuleStringStack.pop();
			}

			while(iterator.hasNext())
			{
				Map.Entry<Character, RuleNode> node = iterator.next();
				Character ch = node.getKey();
				RuleNode ruleNode = node.getValue();
				
				Rule rule = ruleNode.getRule();
				if(rule != null)
				{
					rules.add(rule);
					if(validateRules)
					{
						String characterChain = expectedRuleStringStack.toString();
						// Stack.toString gives "[a, b]", which becomes "ab"; adding the current
						// char yields the full path, which must equal the rule's parameter.
						characterChain = characterChain.substring(1,characterChain.length()-1).replace(", ", "");
						characterChain += ch;
						validateTraversedCharsAgainstRuleParameter(characterChain, rule);
					}
				}
				
				if(ruleNode.hasChildNodes())
				{
					if(validateRules)
						expectedRuleStringStack.push(ch);
					stack.push(iterator);
					iterator = ruleNode.children.entrySet().iterator();
				}
			}

			if(stack.empty())
				break;
		}
		return rules;
	}
	
	protected void validateTraversedCharsAgainstRuleParameter(String characterChain, Rule rule) throws InvalidRuleException
	{
		if(!characterChain.equals(rule.getParameter()))
		{
			throw new InvalidRuleException("** ERROR - Characters traversed: '" + characterChain + "', expected: '" + rule.getParameter() + "'"); 
		}
	}

	protected boolean isRuleApplicableAccordingToNextCharacter(RuleNode node, char nextChar)
	{
		// By default a rule matches only as a full string, never as a prefix.
		return false;
	}
	
	protected RuleNode matchWildCard(RuleNode currentRootNode, String parameter, int stringIndex)
	{
		return currentRootNode.getChildNode(WILDCARD); // Check for node with star character.
	}
	
	protected boolean isRuleNotFound(RuleNode ruleNode)
	{
		return ruleNode == null || ruleNode.getRule() == null;
	}
	
	@Override
	public boolean equals(Object o)
	{
	    if(this == o) 
	        return true;
	    if(!(o instanceof RuleTree)) 
	        return false;
	    
	    RuleTree r = (RuleTree) o;
	    // Relies on both trees listing their rules in the same traversal order.
	    return this.getAllRules().equals(r.getAllRules());
	}

	@Override
	public int hashCode()
	{
		return getAllRules().hashCode();
	}
}
