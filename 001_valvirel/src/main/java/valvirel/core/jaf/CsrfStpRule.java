/*
 * CSRF_STP rule whose extra logEvent overload also writes a taint description into the event.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.logging.CefEvent;
import valvirel.core.tainting.TaintDescription;

@Inaccessible
public class CsrfStpRule extends BaseRule
{
	public static final String DEFAULT_PARAMETER = "";

	public CsrfStpRule(String parameter, Action action, ArmrActionableRule armrActionableRule) throws
			InvalidRuleException
	{
		super(RuleType.CSRF_STP, parameter, action, armrActionableRule);
	}


	/**
	 * Unlike the inherited logEvent, this overload does not check shouldLog and always commits.
	 */
	public void logEvent(String s, TaintDescription desc)
	{
		CefEvent event = makeCefEvent(s);
		desc.writeTo(event);
		event.commit();
	}
}
