/*
 * Keeps file system rules in two trees, one for read and one for write, and answers whether a path
 * may be read or written. A lookup upper-cases the path on Windows-compatible hosts and takes the
 * matching rule from the tree for that operation. It allows access when there is no rule or when
 * the rule's action is ALLOW or DETECT, and it emits a CEF event first if the rule asks to be
 * logged. createInternalRules checks against rules already stored, so it adds ALLOW rules only for
 * the firewall's own rules file and rule directory files that those rules would deny. Equality and
 * hashing depend only on the set of READ and WRITE rules added.
 */
package valvirel.core.armr.file;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrActionImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.recompiler.OSInfo;

public class FileSystemRuleStorage extends ArmrBoundedRuleStorage<ArmrFileSystem> {

	/**
	 * Each tree stays null until the first rule for its operation is added. Every reader of these
	 * fields checks for null.
	 */
	private ArmrFileSystemRuleTree fileReadRules;
	private ArmrFileSystemRuleTree fileWriteRules;

	/**
	 * Only READ and WRITE rules are recorded here, so a storage that received only NOOP rules
	 * still reports isEmpty as true.
	 */
	private final Set<ArmrFileSystem> rulesInStorage = new HashSet<>();

	public FileSystemRuleStorage(ArmrLogger logger) {
		super(logger);
	}

	@Override
	public boolean addRule(ArmrFileSystem rule) {
		// Switching on a null operation throws NullPointerException. Any operation other than the
		// three listed is rejected with IllegalArgumentException.
		switch (rule.getOperation()) {
			case READ:
				if (fileReadRules == null)
					fileReadRules = new ArmrFileSystemRuleTree(logger);
				fileReadRules.addRule(rule);
				rulesInStorage.add(rule);
				break;
			case WRITE:
				if (fileWriteRules == null)
					fileWriteRules = new ArmrFileSystemRuleTree(logger);
				fileWriteRules.addRule(rule);
				rulesInStorage.add(rule);
				break;
			case NOOP: // nothing to store
				break;
			default:
				throw new IllegalArgumentException("Unrecognized rule type "+rule.getOperation());
		}
		// Returns true for NOOP as well, even though nothing was stored.
		return true;
	}

	@Override
	public boolean isEmpty() {
		return rulesInStorage.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.FILESYSTEM;
	}

	@Override
	public boolean commit() {
		logRules(fileReadRules);
		logRules(fileWriteRules);
		return true;
	}

	private static void logRules(ArmrFileSystemRuleTree rules) {
		// A tree is null when no rule for its operation was ever added.
		if (rules == null || rules.isEmpty()) {
			return;
		}
		rules.logLoadedRules();
		rules.logNeverLinkedRules();
	}

	@Override
	public void clear() {
		if (fileReadRules != null) {
			fileReadRules.clearRules();
		}

		if (fileWriteRules != null) {
			fileWriteRules.clearRules();
		}
	}

	public boolean canReadTo(String path) {
		return hasPermissions(path, ArmrFileSystemOperation.READ);
	}

	public boolean canWriteTo(String path) {
		return hasPermissions(path, ArmrFileSystemOperation.WRITE);
	}

	/**
	 * A path with no matching rule is allowed without any event being logged.
	 */
	private boolean hasPermissions(String path, ArmrFileSystemOperation operation) {
		final ArmrFileSystem rule = getFileAccessRule(path, operation);
		if (rule == null)
			return true;

		if (rule.getAction().shouldLog() == ArmrBoolean.TRUE) {
			final CefEvent cef = logger.buildRuleExecutionEvent(
					rule,
					rule.getOperation().toString()+" operation",
					CefEventLimits.isAboveLimit(rule));
			cef.addExtension("path", path);
			cef.commit();
		}
		return isAllowed(rule.getAction().getActionType());
	}

	/**
	 * DETECT lets the access proceed. Every other action type except ALLOW denies it.
	 */
	public static boolean isAllowed(ArmrActionType type) {
		return type == ArmrActionType.ALLOW || type == ArmrActionType.DETECT;
	}

	public ArmrFileSystem getFileAccessRule(String path, ArmrFileSystemOperation operation) {
		// This mirrors the upper-casing in ArmrFileSystemRuleTree.addRule, so stored and queried
		// paths are in the same case.
		if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
			path = path.toUpperCase();

		switch (operation) {
			case READ:
				return fileReadRules == null ? null : fileReadRules.getRule(path);
			case WRITE:
				return fileWriteRules == null ? null : fileWriteRules.getRule(path);
			// The method is reached only with READ or WRITE from this class, and any other
			// operation finds no rule.
			default:
				return null;
		}
	}

	public void createInternalRules(JavaApplicationFirewall firewall) {
		// For each operation, the rules file and every file in the rules directory are collected
		// if the current rules would deny them. For example, if a WRITE rule blocks the rules
		// directory, its files go into a single internal WRITE ALLOW rule, while READ gets no rule
		// when nothing denies reading.
		for (ArmrFileSystemOperation fileOperation: EnumSet.of(ArmrFileSystemOperation.READ, ArmrFileSystemOperation.WRITE)) {
			final List<String> paths = new ArrayList<>();

			if (firewall.getRulesFile() != null) {
				String rulesFilePath = firewall.getRulesFile().getPath();
				if (!fileAccessIsAllowed(rulesFilePath, fileOperation)) {
					paths.add(rulesFilePath);
				}
			}

			if (firewall.getRulesDir() != null) {
				for (File file : firewall.getRulesDir().getArmrFiles()) {
					final String absolutePath = file.getAbsolutePath();
					if (!fileAccessIsAllowed(absolutePath, fileOperation))
						paths.add(absolutePath);
				}
			}

			createInternalRules(paths, fileOperation);
		}
	}

	/**
	 * Does the same check as hasPermissions but without logging, so probing the firewall's own
	 * files emits no events.
	 */
	private boolean fileAccessIsAllowed(String path, ArmrFileSystemOperation operation) {
		final ArmrFileSystem rule = this.getFileAccessRule(path, operation);
		return rule == null || isAllowed(rule.getAction().getActionType());
	}

	/**
	 * All collected paths go into one rule for the operation, and it is stored through addRule
	 * like any other rule.
	 */
	private void createInternalRules(List<String> paths, ArmrFileSystemOperation operation) {
		if (paths.isEmpty())
			return;

		final String appName = "internal ALLOW mod for " + operation.toString();
		addRule(createInternalArmrFileSystemRule(
				"internal ALLOW rule for " + operation.toString(),
				operation,
				paths,
				appName));
	}

	/**
	 * Builds a minimal rule whose getters hand back fixed values. The paths list is converted
	 * again on each getPaths call, so later changes to that list would show up.
	 */
	private static ArmrFileSystem
			createInternalArmrFileSystemRule
			(final String name,
			 final ArmrFileSystemOperation fileOperation,
			 final List<String> paths,
			 final String appName) {
		return new ArmrFileSystem() {

			@Override
			public ArmrList getDataInputs() {
				return null;
			}

			@Override
			public ArmrList getTargetOSList() {
				return null;
			}

			@Override
			public ArmrRuleType getRuleType() {
				return ArmrRuleType.FILESYSTEM;
			}

			@Override
			public ArmrString getRuleName() {
				return new ArmrString(name);
			}

			@Override
			public ArmrCode getCode() {
				return null;
			}

			@Override
			public ArmrApp getApp() {
				return ArmrSupport.makeInternalArmrApp(appName);
			}

			@Override
			public ArmrAction getAction() {
				// shouldLog is FALSE, so reads and writes matched by this rule produce no CEF
				// event in hasPermissions.
				return new ArmrActionImpl(ArmrActionType.ALLOW, new ArmrString(""), ArmrSeverity.UNKNOWN, ArmrBoolean.FALSE);
			}

			@Override
			public ArmrBoolean onPathTraversalRelative() {
				return ArmrBoolean.FALSE;
			}

			@Override
			public ArmrBoolean onPathTraversalAbsolute() {
				return ArmrBoolean.FALSE;
			}

			@Override
			public ArmrList getPaths() {
				return ArmrSupport.listOfStringsToArmrListOfArmrStrings(paths);
			}

			@Override
			public ArmrFileSystemOperation getOperation() {
				return fileOperation;
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FileSystemRuleStorage)) return false;

		FileSystemRuleStorage that = (FileSystemRuleStorage) o;

		return rulesInStorage.equals(that.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return rulesInStorage.hashCode();
	}
}
