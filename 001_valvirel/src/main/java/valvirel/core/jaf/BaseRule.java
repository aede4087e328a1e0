/*
 * Abstract base for compiled rules that pairs a parameter and an Action with the ARMR actionable
 * rule it came from, caching that rule's app name, app version, required version and rule name as
 * strings at construction. Subclasses report matches through logEvent, which builds a CEF event
 * through makeCefEvent only when the shouldLog flag is set, while lifecycle events are always
 * committed. Equality and hashing use only the actionable rule, parameter and action.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.process.ArmrProcess;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimiter;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public abstract class BaseRule implements Rule
{
	/**
	 * Shared by all rules; each rule gets its own event limiter below, created during field
	 * initialization with this, before the constructor body runs.
	 */
	private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
	private final CefEventLimiter cefEventLimiter = CefEventLimiter.makeInstance(ARMR_LOGGER, this);

	protected final String parameter;
	private final Action action;
	protected final boolean shouldLog;

	private final String requiredLanguageVersion;
	private final String armrAppName;
	private final String armrRuleName;
	private final String armrAppVersion;
	private final ArmrActionableRule armrActionableRule;


	protected BaseRule(RuleType type, String parameter, ArmrActionableRule armrActionableRule) throws InvalidRuleException
	{
		// A rule built without an action defaults to ALLOW.
		this(type, parameter, Action.ALLOW, armrActionableRule);
	}


	protected BaseRule(RuleType type, String parameter, Action action, ArmrActionableRule armrActionableRule) throws
			InvalidRuleException
	{
		// Checks the action against the rule type before any field is set; the type is used only
		// here and is not stored.
		action.checkIsValid(type);
		this.parameter = parameter;
		this.action = action;

		requiredLanguageVersion = armrActionableRule.getApp().getRequiredVersion().toString();
		armrAppName = armrActionableRule.getApp().getAppName().toString();
		armrRuleName = armrActionableRule.getRuleName().toString();
		armrAppVersion = armrActionableRule.getApp().getAppVersion().toString();
		this.armrActionableRule = armrActionableRule;
		// Read once, so later changes to the actionable rule's logging setting do not affect this
		// instance.
		this.shouldLog = ArmrRuleReader.shouldLog(this.armrActionableRule);
	}


	protected String getArmrRuleName()
	{
		return armrRuleName;
	}


	@Override
	public boolean isAllowed()
	{
		return action.isAllowed();
	}


	/**
	 * Puts the action's string form first and wraps s in brackets, e.g. action X and "/tmp/a" give
	 * "X [/tmp/a]".
	 */
	String getCefLogMessage(String s)
	{
		return String.format("%s [%s]", action, s);
	}


	@Override
	public String getParameter()
	{
		return parameter;
	}


	@Override
	public Action getAction()
	{
		return action;
	}


	public String getRequiredLanguageVersion()
	{
		return requiredLanguageVersion;
	}


	public ArmrActionableRule getArmrActionableRule()
	{
		return armrActionableRule;
	}


	protected final CefEvent makeCefEvent(String s)
	{
		// The limiter's above-limit flag is passed into the event, and the event is returned
		// uncommitted so callers can add extensions before committing it.
		CefEvent event = ARMR_LOGGER.buildRuleExecutionEvent(armrActionableRule, getCefLogMessage(s), cefEventLimiter.isAboveLimit());

		// For filesystem, library and process rules, s is also attached as the "path" extension.
		if (armrActionableRule instanceof ArmrFileSystem || armrActionableRule instanceof ArmrLibrary || armrActionableRule instanceof ArmrProcess)
		{
			event.addExtension("path", s);
		}

		if (armrActionableRule instanceof ArmrHttp
				&& ArmrHttpFeaturePattern.XSS.equals(((ArmrHttp)armrActionableRule).getSecurityFeature()))
		{
			event.addExtension("payload", s);
		}

		return event;
	}


	@Override
	public void logEvent(String s)
	{
		if (!shouldLog)
		{
			return;
		}
		CefEvent event = makeCefEvent(s);
		event.commit();
	}


	@Override
	public void logRuleLifecycleEvent(CefEventType type)
	{
		// The app name fills both of the first two fields, severity is fixed at LOW, and the event
		// is marked successful and committed regardless of shouldLog.
		CefEvent event = new CefEvent(armrAppName, armrAppName, getRequiredLanguageVersion(),
									  false, getArmrRuleName(), type, CefSeverity.LOW,
									  armrAppVersion);
		ArmrLogger.outcomeSuccess(event);
		event.commit();
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(60);
		sb.append("Parameter[");
		sb.append(parameter);
		sb.append("] Action[");
		sb.append(action);
		sb.append("]");
		return sb.toString();
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof BaseRule))
		{
			return false;
		}

		BaseRule rhs = (BaseRule)o;
		// The concrete subclass and the cached strings are not compared, so two different rule
		// classes with equal actionable rule, parameter and action are equal.
		return ObjectsUtils.equals(armrActionableRule, rhs.armrActionableRule)
				&& ObjectsUtils.equals(parameter, rhs.parameter)
				&& ObjectsUtils.equals(action, rhs.action);
	}


	@Override
	public int hashCode()
	{
		return ObjectsUtils.hash(armrActionableRule, parameter, action);
	}
}
