/*
 * Keeps ARMR rules in per-rule-type storages held in two lists: a pending list filled during a
 * load cycle and an active list that readers query. A cycle is prepareForNewRules, then addRule
 * for each rule, then commitRules, or clearPendingRules to drop the cycle. addRule validates a
 * rule, then either copies it into the legacy RuleSets through ArmrRuleToLegacyRule or adds it to
 * a typed pending storage. commitRules reuses unchanged storages, commits changed ones with a
 * fallback to the old storage, then swaps the lists and records whether any rules are active.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.patch.PatchRuleStorage;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleSet;
import valvirel.core.logging.CefSeverity;
import valvirel.core.recompiler.OSInfo;

public class ArmrRules {
    /**
     * Host operating system; its lower-cased string is what isRuleApplicableToOs looks for in a
     * rule's target list.
     */
    static OSInfo osInfo = OSInfo.getHostInfo();

    /**
     * Matched by whole-list equality, so only a target list that equals this one skips the per-OS
     * lookup.
     */
    static final ArmrList ANY_OPERATING_SYSTEM = new ArmrList(ArmrGeneralConstants.ANY_KEY);

    /**
     * HTTP security features whose rules may ask for a full stacktrace; an HTTP rule of any other
     * feature that does so is rejected in addRuleIfSupported.
     */
    private static final List<ArmrHttpFeaturePattern> STACKTRACE_SUPPORTED_HTTP_FEATURES =
            Arrays.asList(ArmrHttpFeaturePattern.INPUT_VALIDATION,
                          ArmrHttpFeaturePattern.XSS,
                          ArmrHttpFeaturePattern.CSRF,
                          ArmrHttpFeaturePattern.OPEN_REDIRECT);

    /**
     * Volatile so getRulesFor sees the list commitRules publishes without taking the class lock;
     * it starts as all-null slots, so lookups before the first commit return null.
     */
    private static volatile ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> activeRuleStorages =
            createStoragesArray();
    /**
     * Non-null only between prepareForNewRules and commitRules or clearPendingRules, and read or
     * written only from synchronized methods or helpers they call.
     */
    private static ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> pendingRuleStorages;
    /**
     * Published just after activeRuleStorages at the end of commitRules; containsActiveRules reads
     * it without locking.
     */
    private static volatile boolean activeRulesExists = false;
    /**
     * Passed to every storage created in addRuleIfSupported, so storages from one load cycle share
     * the logger that prepareForNewRules installed.
     */
    private static ArmrLogger logger;

    /**
     * Not synchronized; the next prepareForNewRules replaces whatever is set here.
     */
    static void setLogger(ArmrLogger logger) {
        ArmrRules.logger = logger;
    }

    /**
     * Opens a load cycle; a second call before the cycle ends throws, so two loads cannot mix
     * rules into one pending list.
     */
    public static synchronized void prepareForNewRules() {
        if (pendingRuleStorages != null) {
            throw new IllegalStateException("Duplicate call to prepareForNewRules()");
        }

        pendingRuleStorages = createStoragesArray();

        // There is no concurrency issue here, since we called the synchronized prepareForNewRules method
        ArmrRules.logger = new ArmrLogger();
    }

    /** Creates a new array with null elements to be populated with rule storages */
    private static ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> createStoragesArray() {
        // Each call returns a new list, so the pending list and the active list never start out as
        // the same list object.
        ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> storages = new ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>>();
        // One slot per rule type, all null. Slots are indexed by ordinal.
        for (int i = 0; i < ArmrRuleType.values().length; i++) {
            storages.add(null);
        }

        return storages;
    }

    /**
     * Returns true if the given action does not have the  <code>stacktrace</code> attribute at all, or if it has it and
     * it's set to <code>full</code>. Returns false if it has the attribute, but it's set to anything else.
     */
    private static boolean isStacktraceValid(ArmrActionableRule actionableRule) {
        // A missing attribute counts as valid; the value is compared ignoring case, so "FULL"
        // passes, while any other value such as "partial" makes addRule reject the rule.
        if (!actionableRule.getAction().hasStacktrace().toBoolean()) {
            return true;
        }
        return ArmrRuleReader.ACTION_STACKTRACE_FULL.equalsIgnoreCase(actionableRule.getAction().getStacktrace().toString());
    }

    /**
     * @param armrRule ARMR rule to add to the ARMR store.
     * @param ruleSets Legacy RuleSets to populate for backwards compatability with existing JAF infrastructure.
     */
    public static synchronized boolean addRule(ArmrRule armrRule, RuleSet[] ruleSets) throws InvalidRuleException {
        // Logged before any check, so a rejected rule leaves a load event followed by a
        // link-failure event.
        logger.logRuleLoad(armrRule);

        // Checks run in order (OS, ARMR version, environment, stacktrace), and the first failure
        // returns false without touching the pending storages.
        if (!isRuleApplicableToOs(armrRule)) {
            logger.logRuleLinkFailure(armrRule,
                                      "rule is not applicable to the currently running operating system",
                                      CefSeverity.LOW);
            return false;
        }

        // isSupportedVersion accepts major 2 with minor 0 to 4.
        if (!ArmrSupport.isSupportedVersion(armrRule.getApp().getRequiredVersion())) {
            logger.logRuleLinkFailure(armrRule,
                                      "agent does not support rules with "
                                      + armrRule.getApp().getRequiredVersion() + " ARMR version",
                                      CefSeverity.VERY_HIGH);
            return false;
        }

        if (!Environment.getEnvironment().supportsArmrRule(armrRule)) {
            logger.logRuleLinkFailure(armrRule,
                                      "rule is not supported on the " + Environment.getEnvironment(),
                                      CefSeverity.LOW);
            return false;
        }

        // Only actionable rules have an action, so other rules skip this check.
        if (armrRule instanceof ArmrActionableRule && !isStacktraceValid((ArmrActionableRule) armrRule)) {
            logger.logRuleLinkFailure(armrRule, "rule action stacktrace attribute is invalid", CefSeverity.VERY_HIGH);
            return false;
        }

        // Checked after validation, so a rule that fails a check still returns false even when no
        // cycle is open; only a rule that passes every check reaches this exception.
        if (pendingRuleStorages == null) {
            throw new IllegalStateException("prepareForPendingRules() must be called before adding rules");
        }

        return addRuleIfSupported(armrRule, ruleSets);
    }

    /**
     * Tests if a particular <code>SecurityFeaturePattern</code> allows <code>stacktrace</code> attribute to be set.
     */
    private static boolean isStacktraceAllowed(ArmrHttpFeaturePattern securityFeature) {
        return STACKTRACE_SUPPORTED_HTTP_FEATURES.contains(securityFeature);
    }

    @SuppressWarnings("deprecation")
    private static boolean addRuleIfSupported(ArmrRule armrRule, RuleSet[] ruleSets)
        throws InvalidRuleException {
        // Each case either copies the rule into ruleSets or adds it to a typed storage in the
        // pending slot, creating that storage on first use in the cycle.
        ArmrRuleType t = armrRule.getRuleType();
        switch(t) {
            case DNS:
                return ArmrRuleToLegacyRule.transfer((ArmrDns) armrRule, ruleSets);
            case FILESYSTEM:
                ArmrFileSystem fsRule = (ArmrFileSystem) armrRule;
                // Path-traversal rules go only to the legacy rule sets and are never stored; other
                // filesystem rules go to FileSystemRuleStorage.
                if (fsRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE
                        || fsRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
                    ArmrRuleToLegacyRule.transferPathTraversal(fsRule, ruleSets);
                    return true;
                }

                // Created lazily and stored at the type's ordinal, which is where commitRules and
                // createInternalRules look for it.
                FileSystemRuleStorage fileRules = getRulesFor(pendingRuleStorages, t);
                if (fileRules == null) {
                    fileRules = new FileSystemRuleStorage(logger);
                    pendingRuleStorages.set(t.ordinal(), fileRules);
                }

                return fileRules.addRule((ArmrFileSystem) armrRule);
            case HTTP:
                ArmrHttp http = (ArmrHttp) armrRule;

                // This check comes before any transfer; for example, a SET_HEADERS rule asking for
                // a full stacktrace is rejected here and copied nowhere.
                if (!isStacktraceAllowed(http.getSecurityFeature()) && ArmrRuleReader.isStacktraceFull(http)) {
                    logger.logRuleLinkFailureActionStacktraceNotAllowed(http);
                    return false;
                }

                // The first matching branch wins; a CSRF rule whose algorithm is not
                // "synchronized-tokens", like any rule of an unlisted feature, falls through to
                // HttpRuleStorage.
                if (http.isOpenRedirect() == ArmrBoolean.TRUE) {
                    ArmrRuleToLegacyRule.transferOpenRedirect(http, ruleSets);
                } else if (http.isAuthenticate() == ArmrBoolean.TRUE) {
                    ArmrRuleToLegacyRule.transferAuthenticate(http, ruleSets);
                } else if (ArmrHttpFeaturePattern.SET_HEADERS.equals(http.getSecurityFeature())) {
                    ArmrRuleToLegacyRule.transferSetHeaders(http, ruleSets);
                } else if (ArmrHttpFeaturePattern.XSS.equals(http.getSecurityFeature())) {
                    ArmrRuleToLegacyRule.transferXss(http, ruleSets);
                } else if (ArmrHttpFeaturePattern.CSRF.equals(http.getSecurityFeature())
                        && "synchronized-tokens".equals(http.getCsrfConfiguration().getAlgorithm().toString())) {
                    ArmrRuleToLegacyRule.transferCsrf(http, ruleSets);
                } else {
                    HttpRuleStorage httpRules = getRulesFor(pendingRuleStorages, t);
                    if (httpRules == null) {
                        httpRules = new HttpRuleStorage(logger);
                        pendingRuleStorages.set(t.ordinal(), httpRules);
                    }

                    return httpRules.addRule(http);
                }

                // Every legacy HTTP branch reports success; only the storage branch can return
                // false.
                return true;
            // LIBRARY, MARSHAL, PROCESS and SQL always return true, while DNS and SOCKET return
            // the result of their transfer.
            case LIBRARY:
                ArmrRuleToLegacyRule.transfer((ArmrLibrary) armrRule, ruleSets);
                return true;
            case MARSHAL:
                ArmrRuleToLegacyRule.transfer((ArmrMarshal) armrRule, ruleSets);
                return true;
            case PATCH:
                PatchRuleStorage patchRules = getRulesFor(pendingRuleStorages, t);
                if (patchRules == null) {
                    patchRules = new PatchRuleStorage(logger);
                    pendingRuleStorages.set(t.ordinal(), patchRules);
                }

                return patchRules.addRule((ArmrPatch) armrRule);
            case PROCESS:
                ArmrRuleToLegacyRule.transfer((ArmrProcess) armrRule, ruleSets);
                return true;
            case SANITIZATION:
                ArmrSanitization sanitization = (ArmrSanitization) armrRule;
                SanitizationRuleStorage sanitizationRules = getRulesFor(pendingRuleStorages, t);
                if (sanitizationRules == null) {
                    sanitizationRules = new SanitizationRuleStorage(logger);
                    pendingRuleStorages.set(t.ordinal(), sanitizationRules);
                }

                return sanitizationRules.addRule(sanitization);
            case SOCKET:
                return ArmrRuleToLegacyRule.transfer((ArmrSocket) armrRule, ruleSets);
            case SQL:
                ArmrRuleToLegacyRule.transfer((ArmrSql) armrRule, ruleSets);
                return true;
            // Reached for a rule type with no case above; the rule is logged and refused.
            default:
                logger.logRuleLinkFailure(armrRule,
                                          "rule type " + armrRule.getRuleType() + " is unsupported",
                                          CefSeverity.LOW);
                return false;
        }
    }

    // Create internals rules once, before committing
    private static void createInternalRules(ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> storages,
                                          JavaApplicationFirewall jaf) {
        // Only the filesystem storage gets internal rules; this runs before the comparison loop in
        // commitRules, so equals sees whatever it changes.
        FileSystemRuleStorage fileRules = getRulesFor(storages, ArmrRuleType.FILESYSTEM);
        if (fileRules != null) {
            fileRules.createInternalRules(jaf);
        }
    }

    /**
     * Pending slots are matched to active slots by index. Worked cases: equal storages keep the
     * existing object; existing non-empty with new null clears the existing one and leaves the
     * slot null; existing with a new empty storage leaves the existing one uncleared but still
     * drops it from the published list.
     */
    public static synchronized void commitRules(JavaApplicationFirewall jaf) {
        if (pendingRuleStorages == null) {
            throw new IllegalStateException("prepareForNewRules() must be called before committing rules");
        }

        createInternalRules(pendingRuleStorages, jaf);

        // Snapshot pendingRuleStorages into a local variable because this value is made null at the end.
        ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> newActiveStorages = pendingRuleStorages;

        // Fresh array that collects the storages actually committed
        pendingRuleStorages = createStoragesArray();

        // Whether any committed storage holds rules
        boolean isAnyRuleStorageNotEmpty = false;
        // Both lists come from createStoragesArray, so they have the same length, one slot per
        // rule type.
        for (int i = 0; i < newActiveStorages.size(); i++) {
            ArmrBoundedRuleStorage<? extends ArmrRule> existingRuleStorage = activeRuleStorages.get(i);
            ArmrBoundedRuleStorage<? extends ArmrRule> newRuleStorage = newActiveStorages.get(i);
            // Equal storages are kept as they are, with no clear and no second commit.
            if (ObjectUtils.equals(existingRuleStorage, newRuleStorage)) {
                // Unchanged rules: keep the existing storage
                pendingRuleStorages.set(i, existingRuleStorage);
                if ((existingRuleStorage != null) && !existingRuleStorage.isEmpty()) {
                    isAnyRuleStorageNotEmpty = true;
                }
                continue;
            }
            // Clear the existing storage unless the new one is present but empty
            if (existingRuleStorage != null && (newRuleStorage == null || !newRuleStorage.isEmpty())) {
                existingRuleStorage.clear();
            }
            // New storage is not empty, so commit it
            if (newRuleStorage != null && !newRuleStorage.isEmpty()) {
                // The currently published list points at the new storage while its commit runs.
                activeRuleStorages.set(i, newRuleStorage);
                if (newRuleStorage.commit()) {
                    // If the commit succeded, notify that rule exists.
                    isAnyRuleStorageNotEmpty = true;
                } else {
                    // On a failed commit the slot goes back to the old storage, which then gets
                    // one commit attempt of its own.
                    activeRuleStorages.set(i, existingRuleStorage);
                    if ((existingRuleStorage != null) && !existingRuleStorage.isEmpty() && existingRuleStorage.commit()) {
                        // If the backup storage rules are commited, the backup survived
                        newRuleStorage = existingRuleStorage;
                        isAnyRuleStorageNotEmpty = true;
                    } else {
                        // If both commits failed, we couldn't restore backup, so we null it
                        BuiltInSelfTest.RULES2.failIfEnabled("backup rule storage for "
                                        + (existingRuleStorage == null ? "unknown" : existingRuleStorage.getRuleType())
                                        + " rule type failed to commit rules");
                        // With neither commit succeeding, the slot is published as null, so
                        // getRulesFor returns null for that type.
                        newRuleStorage = null;
                    }
                }

                // Set the local variable as the ARMR rule storage "committed" to the JAF. Normally, this is the same
                // object as newRuleStorage that was set before committing, but may be the backup or NULL in case of an
                // error in the commit logic.
                pendingRuleStorages.set(i, newRuleStorage);
            }
        }

        // Set the values at the end so that outside operations don't get partially committed rules
        activeRuleStorages = pendingRuleStorages;
        // True only if some kept or committed storage holds rules.
        activeRulesExists = isAnyRuleStorageNotEmpty;
        // Final NULL to prevent accidental access the pendingRuleStorage after the commit.
        pendingRuleStorages = null;
    }

    /**
     * Drops the pending list without touching the active storages, so a new prepareForNewRules can
     * follow.
     */
    public static synchronized void clearPendingRules() {
        pendingRuleStorages = null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ArmrRuleStorage> T getRulesFor(ArmrRuleType type) {
        if (activeRuleStorages == null) {
            return null;
        }
        // The result is cast unchecked to the caller's type, so asking with a type that does not
        // match the stored storage fails with ClassCastException at the caller's assignment.
        return (T) ArmrRules.<ArmrBoundedRuleStorage>getRulesFor(activeRuleStorages, type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ArmrBoundedRuleStorage> T getRulesFor(ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> storages,
                                                                    ArmrRuleType type) {
        // Indexes by ordinal.
        return (T) storages.get(type.ordinal());
    }

    private static boolean isRuleApplicableToOs(ArmrRule armrRule) {
        ArmrList targetOSList = armrRule.getTargetOSList();

        // If the list is not the shared one, the rule must name the host OS.
        if (targetOSList.equals(ANY_OPERATING_SYSTEM)) {
            return true;
        }

        // The host name is lower-cased first, so a toString of "Linux" is looked up as "linux".
        return targetOSList.contains(new ArmrConstant(osInfo.toString().toLowerCase()));
    }

    static boolean containsActiveRules() {
        return activeRulesExists;
    }
}
