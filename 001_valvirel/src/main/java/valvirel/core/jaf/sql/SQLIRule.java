/*
 * Parses one SQL injection rule's parameter into a target database vendor, a syntax verifier, a
 * detection mode and the permit option. Bad input is rejected with InvalidRuleException. A vendor
 * value of "any" turns on autodetection and leaves the verifier null, so SQLIBackend picks one per
 * connection. The detection mode also limits which actions the rule may use. The log methods
 * report exploit events together with the vendor, and attempt events with a masked query.
 */
package valvirel.core.jaf.sql;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Map;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.tainting.TaintBackend;

@Inaccessible
public class SQLIRule extends TaintedRule {
    private final SQLIDetectionMode detectionMode;
    private final boolean isQueryProvidedEnabled;
    private final DatabaseVendor vendor;
    private final SQLSyntaxVerifier<?> verifier; // null in case of auto detection
    private final Map<String, String> settings;
    private final boolean autoDetection;

    /**
     * Order matters. Vendor and settings are read first so the verifier can be built from them.
     * The config map is read next for the mode and permit option. The action is checked against
     * the final mode last.
     */
    public SQLIRule(String name, Action action, ArmrActionableRule armrRule) throws InvalidRuleException {
        super(RuleType.SQLI_DATABASE, name, action, armrRule);

        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);

        String vendorParam = parser.getValue(ParameterType.SINGLE_VALUE);
        vendor = DatabaseVendor.fromParameter(vendorParam);
        settings = parser.getSettings();

        // A null from fromParameter means autodetection, but only the literal "any" is accepted;
        // any other unrecognised vendor is an error.
        autoDetection = vendor == null;
        if (vendor == null) {
            if (!"any".equals(vendorParam)) {
                throw new InvalidRuleException("Must specify a valid syntax verifier.");
            }
            verifier = null;
        } else {
            try {
                // The factory reports bad settings as IllegalArgumentException, which is rewrapped
                // so that loading reports a rule error.
                verifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, settings);
            } catch (IllegalArgumentException e) {
                throw new InvalidRuleException(e.getMessage(), e);
            }
        }

        SQLIDetectionMode defaultDetectionMode = SQLIDetectionMode.getDefaultDetectionMode();
        SQLIDetectionMode detectionMode = defaultDetectionMode;

        // Malformed map data and an unknown mode or permit value are all reported as
        // InvalidRuleParameterException carrying the raw parameter.
        try {
            detectionMode = getDetectionModeFromParser(parser);
            isQueryProvidedEnabled = isQueryProvidedEnabled(parser);
        } catch (TaintedRuleParameterParser.MalformedDataException ex) {
            throw new InvalidRuleParameterException(parameter, ex);
        } catch (IllegalArgumentException ex) {
            throw new InvalidRuleParameterException(parameter, ex);
        }

        this.detectionMode = detectionMode;
        // A rule whose action is not among the mode's allowed actions is refused even when
        // everything else parsed.
        if (!detectionMode.getAllowedActions().contains(action)) {
            throw new InvalidRuleException("Invalid action: " + action);
        }
    }

    public SQLIDetectionMode getDetectionMode() {
        return detectionMode;
    }

    public DatabaseVendor getVendor() {
        return vendor;
    }

    public boolean isDatabaseVendorAutodetectionOn() {
        return autoDetection;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    protected void logExploitEvent(TaintedParamInfo taintedParamInfo, DatabaseVendor vendor) {
        // The vendor passed in comes from the backend's verifier. Under autodetection it differs
        // from this rule's null vendor.
        super.logEvent(taintedParamInfo.getTaintedParam(), taintedParamInfo.getTaintData(), new CefExtensionValue("databaseVendor", vendor.toString()));
    }

    protected void logAttemptEvent(String sql, int errorCode) {
        super.logEvent(getAttemptLogMessage(sql, errorCode), TaintBackend.getTaintData(sql));
    }

    private String getAttemptLogMessage(String sql, int errorCode) {
        return
                "Error Code: " + errorCode +
                        " in '" + TaintBackend.maskSensitiveInformation(sql);
    }

    private SQLIDetectionMode getDetectionModeFromParser(TaintedRuleParameterParser parser) throws TaintedRuleParameterParser.MalformedDataException {

        String mode = parser.getCaseInsensitiveMap(ParameterType.CONFIG_MAP)
                .get(SQLIRuleOptions.DETECTION_MODE.getName());

        if (mode == null) {
            return SQLIDetectionMode.getDefaultDetectionMode();
        }

        // Case-insensitive, so "exploits" and "Exploits" both map to EXPLOITS. An unknown name
        // throws IllegalArgumentException from valueOf.
        return SQLIDetectionMode.valueOf(mode.toUpperCase());
    }

    /**
     * Rules clash when they share both mode and vendor. Two autodetection rules share a null
     * vendor, so they clash as well.
     */
    boolean isDuplicateOf(SQLIRule other) {
        return (this.detectionMode == other.detectionMode && this.vendor == other.vendor);
    }

    public SQLSyntaxVerifier<?> getSQLSyntaxVerifier() {
        return verifier;
    }

    /**
     * Any value Permit recognises enables the option, and the specific value is not kept. A
     * missing value disables it; an unrecognised value throws.
     */
    private boolean isQueryProvidedEnabled(TaintedRuleParameterParser parser) throws TaintedRuleParameterParser.MalformedDataException, IllegalArgumentException {
        String queryProvidedRuleOption = parser.getCaseInsensitiveMap(ParameterType.CONFIG_MAP)
                .get(SQLIRuleOptions.PERMIT_OPTION.getName());

        if (queryProvidedRuleOption == null) {
            return false;
        }
        if (!Permit.containsValue(queryProvidedRuleOption)) {
            throw new IllegalArgumentException("Invalid value for the " + SQLIRuleOptions.PERMIT_OPTION + " option. Valid values: " + Arrays.asList(Permit.values()));

        }
        return true;
    }

    public boolean isQueryProvidedEnabled() {
        return isQueryProvidedEnabled;
    }

}
