/*
 * Stores rules in a trie keyed by the characters of their path and finds the rule that applies to
 * a path. Subclasses supply each rule's path through addRule(T) and the wildcard character. They
 * may widen matching by overriding matchWildcard and isRuleApplicable. A lookup walks from the
 * root one character at a time, remembers the last node with rules that may apply, and getRule
 * returns that node's first rule by the precedence comparator. Nodes are never removed, and
 * children keep the order they were added in.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A character trie of rules, as jaf.search.RuleTree: each rule is stored at the node reached by
 * its path. Rules sharing a path are kept in comparator order, and the first one is the one that
 * applies.
 */
public abstract class ArmrRuleTree<T extends ArmrRule> {

    /**
     * The root stands for the empty path, and getCharacterSequenceInTree stops before it, so its
     * '\0' value never becomes part of a path.
     */
    protected final Node<T> root = new Node<T>(null, '\0');
    private final Comparator<T> precedence;

    protected ArmrRuleTree(Comparator<T> precedence) {
        this.precedence = precedence;
    }

    protected abstract void addRule(T rule);

    /**
     * Missing nodes are created along the way. A rule equal by equals to one already at the node
     * is ignored; otherwise the list is re-sorted. List.sort is stable, so rules of equal
     * precedence keep their insertion order. An empty path puts the rule on the root, and findNode
     * never returns the root.
     */
    protected void addRule(String path, T rule) {
        Node<T> node = root;
        for (int i = 0; i < path.length(); i++) {
            node = node.addChildNode(path.charAt(i));
        }
        if (!node.rules.contains(rule)) {
            node.rules.add(rule);
            node.rules.sort(precedence);
        }
    }

    /**
     * The rule that applies to the path, or null.
     */
    public T getRule(String path) {
        Node<T> node = findNode(path);
        return isRuleFound(node) ? node.getPriorityRule() : null;
    }

    public boolean isEmpty() {
        return !root.hasChildNodes();
    }

    protected Node<T> findNode(String path) {
        return findNode(path, root, 0);
    }

    /**
     * Walks the path from index. A node holding rules at the last character is returned at once.
     * Otherwise the last wildcard match or applicable prefix seen is returned, or null.
     */
    protected Node<T> findNode(String path, Node<T> node, int index) {
        Node<T> found = null;
        Node<T> current = node;
        // Example with wildcard '*' and rules only at "a*": for "ax" the walk enters 'a'. At i=1
        // 'a' has no child 'x', but its child '*' holds rules, so that node is returned. For "axy"
        // the walk stops at the same point, so the rest of the path is not looked at.
        for (int i = index; i < path.length(); i++) {
            Node<T> next = current.getChildNode(path.charAt(i));
            Node<T> wildcardMatch = matchWildcard(current, path, i);
            if (isRuleFound(wildcardMatch)) {
                found = wildcardMatch;
            }
            // The wildcard is checked before this break, so a missing exact child can still fall
            // back to the wildcard sibling found at the same depth.
            if (next == null) {
                break;
            }
            // With the default isRuleApplicable, rules at "ab" apply to the path "ab" but not to
            // "abc". A later exact match at the last character overrides any wildcard remembered
            // before it.
            if (isRuleFound(next)) {
                if (i == path.length() - 1) {
                    return next;
                } else if (isRuleApplicable(next, path.charAt(i + 1))) {
                    found = next;
                }
            }
            current = next;
        }
        return found;
    }

    /**
     * By default the wildcard child itself, which matches only if it holds rules.
     */
    protected Node<T> matchWildcard(Node<T> node, String path, int currentIndex) {
        return node.getChildNode(getWildcardChar());
    }

    protected abstract char getWildcardChar();

    /**
     * Whether the rules of a node that ends a prefix of the path apply, given the next character.
     */
    protected boolean isRuleApplicable(Node<T> node, char nextChar) {
        return false;
    }

    protected boolean isRuleFound(Node<T> node) {
        return node != null && !node.rules.isEmpty();
    }

    /**
     * Depth first, children in insertion order.
     */
    protected List<Node<T>> getAllNodesWithRules() {
        List<Node<T>> nodes = new ArrayList<Node<T>>();
        collect(root, nodes);
        return nodes;
    }

    private void collect(Node<T> node, List<Node<T>> nodes) {
        if (!node.rules.isEmpty()) {
            nodes.add(node);
        }
        for (Node<T> child : node.children.values()) {
            collect(child, nodes);
        }
    }

    /**
     * The path from the root to the node.
     */
    protected String getCharacterSequenceInTree(Node<T> node) {
        StringBuilder sb = new StringBuilder();
        // Follows parent links up to the root, appending characters leaf first, then reverses
        // them: the node reached by "ab" collects "ba", which is returned as "ab".
        for (Node<T> n = node; n != root; n = n.parent) {
            sb.append(n.value);
        }
        return sb.reverse().toString();
    }

    protected static final class Node<T> {
        private final Node<T> parent;
        private final char value;
        /**
         * LinkedHashMap keeps children in insertion order, which gives getAllNodesWithRules its
         * order.
         */
        private final Map<Character, Node<T>> children = new LinkedHashMap<Character, Node<T>>();
        /**
         * Re-sorted by precedence after every add, so index 0 always holds the rule that applies.
         */
        private final List<T> rules = new ArrayList<T>(1);

        private Node(Node<T> parent, char value) {
            this.parent = parent;
            this.value = value;
        }

        private Node<T> addChildNode(char c) {
            Node<T> child = children.get(c);
            if (child == null) {
                child = new Node<T>(this, c);
                children.put(c, child);
            }
            return child;
        }

        public Node<T> getChildNode(char c) {
            return children.get(c);
        }

        public boolean hasChildNodes() {
            return !children.isEmpty();
        }

        public char getNodeValue() {
            return value;
        }

        public T getPriorityRule() {
            return rules.isEmpty() ? null : rules.get(0);
        }

        public List<T> getNonPriorityRules() {
            // The sublist is a view backed by the rules list, so later adds to the node show
            // through it.
            return rules.size() < 2 ? new ArrayList<T>(0) : rules.subList(1, rules.size());
        }
    }

    public static final class Result<T> {
        private final String path;
        private final T rule;

        public Result(String path, T rule) {
            this.path = path;
            this.rule = rule;
        }

        public String getPath() {
            return path;
        }

        public T getRule() {
            return rule;
        }
    }
}
