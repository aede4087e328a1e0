/*
 * Stores file system rules in a character tree keyed by path and finds the rule that applies to a
 * path. Each rule is inserted once for every path that FileArmrRuleReader.getFilePaths derives
 * from it, and paths are upper-cased on Windows-compatible hosts. During lookup, a '*' consumes
 * characters up to the next separator. When that finds no rule, a lookup from the root falls back
 * to the bare file name and then to its extension. Rules on the same node are ranked by
 * RULE_PRECEDENCE, and the logging methods report the ranking with priority rules as linked and
 * the rest as skipped.
 */
package valvirel.core.armr.file;

import renlera.api.filesystem.ArmrFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleTree;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.PathUtils;

/**
 * Rule tree for file system rules that takes path separators and file name wildcards into account when matching.
 * Refer to {@link FileArmrRuleReader#getFilePaths(ArmrFileSystem)} for how the rule paths are generated.
 */
class ArmrFileSystemRuleTree extends ArmrRuleTree<ArmrFileSystem> {

	private static final char FILE_EXTENSION_PREFIX = '.';

	/**
	 * Handed to the base tree to rank rules that end on the same node: action type decides first,
	 * and severity is compared only when the action types are equal.
	 */
	private static final Comparator<ArmrFileSystem> RULE_PRECEDENCE = new Comparator<ArmrFileSystem>() {
		@Override
		public int compare(ArmrFileSystem o1, ArmrFileSystem o2) {
			int result;
			if ((result = o1.getAction().getActionType().compareTo(o2.getAction().getActionType())) != 0)
				return result;
			return o1.getAction().getSeverity().compareTo(o2.getAction().getSeverity());
		}
	};
	private final ArmrLogger logger;

	ArmrFileSystemRuleTree(ArmrLogger logger) {
		super(RULE_PRECEDENCE);
		this.logger = logger;
	}

	@Override
	protected void addRule(ArmrFileSystem rule) {
		for (String path: FileArmrRuleReader.getFilePaths(rule)) {
			// The lookup in FileSystemRuleStorage.getFileAccessRule upper-cases on the same
			// condition, so on Windows-compatible hosts stored and queried paths compare without
			// regard to case.
			if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
				path = path.toUpperCase();

			super.addRule(path, rule);
		}
	}

	@Override
	protected char getWildcardChar() {
		return '*';
	}

	@Override
	protected Node<ArmrFileSystem> matchWildcard(Node<ArmrFileSystem> node, String path, int currentIndex) {
		final Node<ArmrFileSystem> wildcardNode = node.getChildNode(getWildcardChar());

		// Let the wildcard consume characters up to the next path separator, trying to match the rest of the path
		// after each one.
		Node<ArmrFileSystem> longestMatch = null;
		if (wildcardNode != null && wildcardNode.hasChildNodes()) {
			for (int i = currentIndex; i < path.length(); i++) {
				final char c = path.charAt(i);
				if ((longestMatch = wildcardNode.getChildNode(c)) != null) {
					if ((longestMatch = super.findNode(path, wildcardNode, i)) != null || c == File.separatorChar) {
						break;
					}
				} else if (c == File.separatorChar) {
					break;
				}
			}
		}

		// When the walk reached no node with a rule, try the file name match, which only does
		// anything at the root.
		if (!isRuleFound(longestMatch))
			longestMatch = matchFileNameWildcard(node, path);

		// If nothing matched, the wildcard node itself, possibly null, is handed back so the base
		// tree can go on from it.
		return (longestMatch == null) ? wildcardNode : longestMatch;
	}

	/**
	 * Returns null unless called on the root with a path that contains a separator. For
	 * "/var/app/report.txt" it first looks up "report.txt" and then ".txt". lastIndexOf takes the
	 * last dot, so "a.tar.gz" falls back to ".gz".
	 */
	private Node<ArmrFileSystem> matchFileNameWildcard(Node<ArmrFileSystem> node, String path) {
		// Only from the root: try the file name alone, then its extension.
		if (node.equals(root) && path.contains(File.separator)) {
			final String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1);
			Node<ArmrFileSystem> fileNameNode = super.findNode(fileName);
			if (!isRuleFound(fileNameNode)) {
				final int extensionIndex = fileName.lastIndexOf(FILE_EXTENSION_PREFIX);
				if (extensionIndex != -1) {
					fileNameNode = super.findNode(fileName.substring(extensionIndex));
				}
			}
			return fileNameNode;
		}
		return null;
	}

	@Override
	protected Node<ArmrFileSystem> findNode(String path) {
		final String canonicalPath = PathUtils.getCanonicalPathIfNotNormalized(path);

		Node<ArmrFileSystem> node = super.findNode(canonicalPath);
		// The second lookup happens only off Windows, only when the canonical form found no rule,
		// and only when it differs from the given path.
		if (!PathUtils.isWindowsFileSystem && !isRuleFound(node) && !canonicalPath.equals(path)) {
			// Fall back to the path as it was given.
			node = super.findNode(path);
		}
		return node;
	}

	@Override
	protected boolean isRuleApplicable(Node<ArmrFileSystem> node, char c) {
		// A rule only applies at a path separator boundary.
		return c == File.separatorChar || node.getNodeValue() == File.separatorChar;
	}

	/**
	 * Pairs each non-priority rule with the path spelled by its node. A rule stored under several
	 * paths can therefore appear once per path.
	 */
	private List<ArmrRuleTree.Result<ArmrFileSystem>> getNonLinkedRules() {
		final List<Node<ArmrFileSystem>> nodes = getAllNodesWithRules();
		if (nodes.isEmpty()) {
			return Collections.emptyList();
		}

		final List<ArmrRuleTree.Result<ArmrFileSystem>> nonLinkedRules = new ArrayList<>();
		for (Node<ArmrFileSystem> node: nodes) {
			final String path = getCharacterSequenceInTree(node);
			for (ArmrFileSystem rule : node.getNonPriorityRules()) {
				nonLinkedRules.add(new ArmrRuleTree.Result<>(path, rule));
			}
		}
		return nonLinkedRules;
	}

	public void logLoadedRules() {
		for (Node<ArmrFileSystem> node: getAllNodesWithRules())
			logger.logRuleLink(node.getPriorityRule());
	}

	public void logNeverLinkedRules() {
		for (ArmrRuleTree.Result<ArmrFileSystem> nonLinked: getNonLinkedRules())
			logger.logRuleLinkSkipped(nonLinked.getRule(), "rule \"" + getRule(nonLinked.getPath()).getRuleName() + "\" has precedence");
	}

	/**
	 * Only priority rules were linked, so only they have event limits cleared and an unlink
	 * logged. Non-priority rules get just an unload entry.
	 */
	public void clearRules() {
		for (Node<ArmrFileSystem> node: getAllNodesWithRules()) {
			final ArmrFileSystem rule = node.getPriorityRule();
			CefEventLimits.clear(rule);
			logger.logRuleUnlink(rule);
			logger.logRuleUnload(rule);
		}
		for (ArmrRuleTree.Result<ArmrFileSystem> nonLinked: getNonLinkedRules())
			logger.logRuleUnload(nonLinked.getRule());
	}
}
