/*
 * Caches a rule lookup in each instance and refreshes it whenever the environment's reload counter
 * changes. It then asks the cached rule to log and decide. NOOP has a null type, so it returns
 * before touching the environment.
 */
package valvirel.host.jaf;

import valvirel.core.env.Environment;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Looks up the legacy rule of one type for one parameter, and again only after the rules have
 * been reloaded. A matching rule logs its event and decides; no rule allows.
 */
public class LegacyCachedSecurityInterceptor {

	/**
	 * Allows everything and logs nothing.
	 */
	public static final LegacyCachedSecurityInterceptor NOOP = new LegacyCachedSecurityInterceptor(null, null);

	private final RuleType type;
	private final String parameter;

	private Rule rule;
	/**
	 * The value -1 forces a lookup on the first call, unless the environment's counter is itself
	 * -1.
	 */
	private int reloadCounter = -1;

	public LegacyCachedSecurityInterceptor(RuleType type, String parameter) {
		this.type = type;
		this.parameter = parameter;
	}

	public boolean isAllowed() {
		if (type == null) {
			return true;
		}
		final int counter = Environment.getEnvironment().getJaf().getRulesReloadCounter();
		if (counter != reloadCounter) {
			// A null result is cached too, so a parameter without a rule is not looked up again
			// until the next reload.
			rule = RuleSet.getRule(type, parameter);
			reloadCounter = counter;
		}
		if (rule == null) {
			return true;
		}
		rule.logEvent(parameter);
		return rule.isAllowed();
	}
}
