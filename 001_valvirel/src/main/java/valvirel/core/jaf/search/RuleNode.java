/*
 * Builds a character trie of rule parameters. Each node is one character, children are kept in a
 * TreeMap so they come in character order, and a rule sits on the node where its parameter ends.
 */
package valvirel.core.jaf.search;

import java.util.Map;
import java.util.TreeMap;

import valvirel.core.jaf.Rule;

/**
 * One character of a RuleTree. A node holds a rule when a parameter ends at it.
 */
public class RuleNode
{
	final Map<Character, RuleNode> children = new TreeMap<Character, RuleNode>();
	private final char nodeValue;
	private Rule rule;
	
	public RuleNode()
	{
		this('\0');
	}
	
	private RuleNode(char nodeValue)
	{
		this.nodeValue = nodeValue;
	}
	
	/**
	 * Adds the path of the parameter below this node and puts the rule at its end; a rule already
	 * there is replaced.
	 */
	public void addParameter(String parameter, Rule r)
	{
		// An empty parameter puts the rule on this node itself.
		RuleNode node = this;
		for(int i = 0; i < parameter.length(); i++)
		{
			char ch = parameter.charAt(i);
			RuleNode child = node.children.get(ch);
			if(child == null)
			{
				child = new RuleNode(ch);
				node.children.put(ch, child);
			}
			node = child;
		}
		// Nodes along the path keep their own rules; only the end node's rule changes.
		node.rule = r;
	}
	
	public RuleNode getChildNode(char ch)
	{
		return children.get(ch);
	}
	
	public boolean hasChildNodes()
	{
		return !children.isEmpty();
	}
	
	public Rule getRule()
	{
		return rule;
	}
	
	public char getNodeValue()
	{
		return nodeValue;
	}
}
