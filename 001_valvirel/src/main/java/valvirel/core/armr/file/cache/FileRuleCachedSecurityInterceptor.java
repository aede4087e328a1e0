/*
 * Decides whether reading or writing one fixed path is allowed, caching the file-system read and
 * write rules that match that path. Each check first refreshes the cache, refetching both rules
 * only when the firewall's rule reload counter has moved past the value seen last. If a rule
 * matched, the check logs an execution event when the rule asks for one, and maps the rule's
 * action type to the answer. With no matching rule, or with file hooks disabled, access is
 * allowed.
 */
package valvirel.core.armr.file.cache;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;

public class FileRuleCachedSecurityInterceptor {

	/**
	 * Evaluated once at class load. When false, both checks return true without ever touching the
	 * cache.
	 */
	private static final boolean ACTIVE = Environment.getEnvironment().shouldCompileHooks(Category.FILE);

	private final String parameterToIntercept;

	private ArmrFileSystem fileReadAccessRule;
	private ArmrFileSystem fileWriteAccessRule;

	/**
	 * Starts at 0, so rules are only fetched once the firewall counter exceeds 0. Until then both
	 * rules stay null and every access is allowed.
	 */
	private int reloadCounter = 0;

	/**
	 * Assigned in the same branch that can make a cached rule non-null, so it is set before
	 * logEvent can run.
	 */
	private ArmrLogger logger;

	public FileRuleCachedSecurityInterceptor(final String parameter) {
		this.parameterToIntercept = parameter;
	}

	public boolean isFileReadAllowed() {

		if(!ACTIVE) {
			return true;
		}


		refreshCache();

		if(fileReadAccessRule == null) {
			return true;
		}

		logEvent(fileReadAccessRule);

		return FileSystemRuleStorage.isAllowed(fileReadAccessRule.getAction().getActionType());

	}

	public boolean isFileWriteAllowed() {

		if(!ACTIVE) {
			return true;
		}


		refreshCache();

		if(fileWriteAccessRule == null) {
			return true;
		}

		logEvent(fileWriteAccessRule);

		return FileSystemRuleStorage.isAllowed(fileWriteAccessRule.getAction().getActionType());

	}

	private void logEvent(final ArmrFileSystem rule) {
		// As FileSystemRuleStorage does, an event only for a rule that asks for logging.
		if(rule.getAction().shouldLog() != ArmrBoolean.TRUE) {
			return;
		}
		CefEvent executionEvent = logger.buildRuleExecutionEvent(rule, rule.getOperation() + " operation", CefEventLimits.isAboveLimit(rule));
		executionEvent.addExtension("path", parameterToIntercept);
		executionEvent.commit();
	}

	private void refreshCache() {

		final JavaApplicationFirewall jaf = Environment.getEnvironment().getJaf();

		if (jaf.getRulesReloadCounter() > reloadCounter) {

			reloadCounter = jaf.getRulesReloadCounter();

			FileSystemRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);

			// A reload that leaves no file-system storage clears both cached rules, so access is
			// allowed again.
			if(storage == null) {
				fileReadAccessRule = null;
				fileWriteAccessRule = null;
			}
			else {
				logger = storage.getLogger();
				fileReadAccessRule = storage.getFileAccessRule(parameterToIntercept, ArmrFileSystemOperation.READ);
				fileWriteAccessRule = storage.getFileAccessRule(parameterToIntercept, ArmrFileSystemOperation.WRITE);
			}

		}
	}

}
