/*
 * Taint rule for HTML cross-site scripting. Its parameter must hold a single value, either "*" or
 * a URI path starting with "/", plus an optional config map whose keys are limited to the
 * safe-injection key and "source". The safe-injection flag defaults to true and changes only when
 * the map supplies it. Any parse or validation failure leaves the constructor as an
 * invalid-parameter exception.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Map;

import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class XSSHTMLRule extends TaintedRule {

    static final String XSS_SAFE_INJECTION_KEY = "safeinjectionenabled";

    public static final String DEFAULT_PARAMETER = "*";

    /**
     * Allowed config-map keys; any other key makes validation fail.
     */
    private static final HashSet<String> VALID_MAP_VALUED_PARAMETERS = new HashSet<String>();

    static {
        VALID_MAP_VALUED_PARAMETERS.add(XSS_SAFE_INJECTION_KEY);
        VALID_MAP_VALUED_PARAMETERS.add("source");
    }

    private boolean safeInjectionEnabled = true;

    public XSSHTMLRule(String ruleParameter, Action action, ArmrActionableRule rule) throws InvalidRuleException {
        super(RuleType.XSS_HTML, ruleParameter, action, rule);

        // The taint-source part was already parsed by TaintedRule; this second parse reads the
        // path value and the config map.
        final TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);

        try {
            final String singleValue = parser.getValue(ParameterType.SINGLE_VALUE);
            // For example, "/app/page" and "*" pass, "app/page" fails the leading-slash check, and
            // a missing value fails outright.
            validateSingleValueParameter(singleValue);

            final Map<String, String> configMap = parser.getMap(ParameterType.CONFIG_MAP);
            // A null or empty map passes; containsAll means a single unknown key rejects the whole
            // parameter.
            validateConfigMap(configMap);

            final String safeInjectionValue = configMap.get(XSS_SAFE_INJECTION_KEY);
            if(safeInjectionValue != null) {
                // An IllegalArgumentException raised here or during parsing above is rewrapped
                // below as an invalid-parameter error.
                safeInjectionEnabled = StringUtils.toBoolean(safeInjectionValue);
            }
        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            throw new InvalidRuleParameterException(this.parameter, e);
        } catch (IllegalArgumentException e) {
            throw new InvalidRuleParameterException(this.parameter, e);
        }
    }

    public boolean isSafeInjectionEnabled() {
        return safeInjectionEnabled;
    }

    private void validateConfigMap(Map<String, String> configMap) throws InvalidRuleException {
        if(configMap != null && configMap.size() > 0) {
            if(!VALID_MAP_VALUED_PARAMETERS.containsAll(configMap.keySet())) {
                throw new InvalidRuleParameterException(parameter);
            }
        }
    }

    private void validateSingleValueParameter(String singleValue) throws InvalidRuleException {
        if(singleValue == null) {
            throw new InvalidRuleParameterException(parameter);
        }

        if(!singleValue.equals(DEFAULT_PARAMETER)) {
            if(!HttpUtils.isValidURIPath(singleValue) || !singleValue.startsWith("/")) {
                throw new InvalidRuleParameterException(parameter);
            }
        }
    }
}
