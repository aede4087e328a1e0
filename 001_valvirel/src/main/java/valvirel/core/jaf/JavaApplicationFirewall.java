/*
 * Builds and swaps the legacy rule sets from ARMR rule files. The constructor resolves the rules
 * file and directory from flags and installs empty sets. Each load reads every app first, then
 * feeds each rule to ArmrRules between prepareForNewRules and commitRules. Only after a commit
 * does it install the new sets and switch tainting to their sources. loadRules is synchronized, so
 * loads never overlap, and rulesFile and rulesReloadCounter are volatile for readers that take no
 * lock.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.interpreter.InvalidArmrSyntaxError;
import renlera.impl.interpreter.StringArmrAppReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.tainting.TaintSource;

/**
 * Loads the ARMR rules: the rules file (com.obnonex.rules.local) and then the *.armr files of the
 * rules directory (com.obnonex.rules.dir). Every rule goes through ArmrRules, either to an ARMR
 * storage or to the legacy rule sets, which are put in force when the load succeeds.
 */
public class JavaApplicationFirewall {

    private static final String RULES_FILE_FLAG = "com.obnonex.rules.local";
    private static final String RULES_DIR_FLAG = "com.obnonex.rules.dir";

    private final RuleFactory ruleFactory;
    /**
     * Re-read from the flag at every load, so it can change after construction.
     */
    private volatile File rulesFile;
    private final RulesDir rulesDir;
    /**
     * Written only inside the synchronized loadRules, after a load has installed its sets.
     */
    private volatile int rulesReloadCounter;

    /**
     * Puts an empty rule set of the environment's factory in force for every type.
     */
    public JavaApplicationFirewall(Environment env) {
        ruleFactory = env.getRuleFactory();
        rulesFile = rulesFileFromFlag();
        final String dir = Flag.getValue(RULES_DIR_FLAG);
        rulesDir = dir == null ? null : new RulesDir(new File(dir));
        // Puts a set in force for every type before the first load, so installRuleSets has an
        // active set to compare against.
        RuleSet.install(createRuleSets());
    }

    /**
     * The rules file, or null when none is configured.
     */
    public File getRulesFile() {
        return rulesFile;
    }

    /**
     * The rules directory, or null when none is configured.
     */
    public RulesDir getRulesDir() {
        return rulesDir;
    }

    /**
     * The number of completed loads.
     */
    public int getRulesReloadCounter() {
        return rulesReloadCounter;
    }

    /**
     * A syntax error or an invalid rule is logged and thrown; no rule of the load is then in
     * force. A missing rules file only prints its message.
     */
    public void initRules() throws InvalidRuleException {
        // Unlike refreshRules, lets the InvalidRuleException reach the caller.
        loadRules();
    }

    /**
     * Loads the rules again. If they are invalid, the message is printed and the rules in force
     * stay.
     */
    public void refreshRules() {
        try {
            loadRules();
        } catch(InvalidRuleException e) {
            // Only the message is printed; the cause and its stack trace are dropped.
            ConsoleLogger.warning(e.getMessage());
        }
    }

    private synchronized void loadRules() throws InvalidRuleException {
        // The console's rules download may name another rules file.
        rulesFile = rulesFileFromFlag();
        // All files are read and parsed before ArmrRules is touched, so an unreadable or malformed
        // file aborts the load with no pending rules to clear.
        final List<ArmrApp> apps = readApps();
        final RuleSet[] ruleSets = createRuleSets();
        boolean committed = false;

        // From here the ArmrRules state must end in commitRules or clearPendingRules, and the
        // finally clause makes sure one of them runs.
        ArmrRules.prepareForNewRules();
        try {
            for(ArmrApp app : apps) {
                for(ArmrRuleIterator it = app.getRuleIterator(); it.hasNext(); ) {
                    addRule(it.next(), ruleSets);
                }
            }
            ArmrRules.commitRules(this);
            committed = true;
        } finally {
            // Any failure, checked or not, clears the pending rules. The exception then
            // propagates, so the installation below is skipped and the old sets stay.
            if(!committed) {
                ArmrRules.clearPendingRules();
            }
        }

        // Reached only after a commit, even when no file was read; in that case the empty sets
        // become the rules in force.
        installRuleSets(ruleSets);
        enableTainting(ruleSets);
        // Not incremented when a load throws, so it counts only successful loads.
        rulesReloadCounter++;
    }

    private static File rulesFileFromFlag() {
        final String file = Flag.getValue(RULES_FILE_FLAG);
        return file == null ? null : new File(file);
    }

    private static void addRule(ArmrRule rule, RuleSet[] ruleSets) throws InvalidRuleException {
        try {
            ArmrRules.addRule(rule, ruleSets);
        } catch(InvalidRuleException e) {
            // Logged at VERY_HIGH before wrapping; the new message names the rule and keeps the
            // original cause.
            new ArmrLogger().logRuleLinkFailure(rule, e.getMessage(), CefSeverity.VERY_HIGH);
            throw new InvalidRuleException("Invalid rule \"" + rule.getRuleName() + "\": " + e.getMessage(), e);
        }
    }

    private List<ArmrApp> readApps() throws InvalidRuleException {
        final List<ArmrApp> apps = new ArrayList<ArmrApp>();
        if(rulesFile != null) {
            // A missing or unreadable rules file only warns; the directory files are still read
            // and the load goes on.
            if(rulesFile.isFile() && rulesFile.canRead()) {
                readApps(rulesFile, apps);
            } else {
                ConsoleLogger.warning(Messages.localRulesFileInvalid(rulesFile.getPath()));
            }
        }
        if(rulesDir != null) {
            // One bad directory file aborts the whole load, including the files read before it.
            for(File file : rulesDir.getArmrFiles()) {
                readApps(file, apps);
            }
        }
        return apps;
    }

    private static void readApps(File file, List<ArmrApp> apps) throws InvalidRuleException {
        try {
            // The whole file is read into memory and decoded with the platform default charset.
            final StringArmrAppReader reader = new StringArmrAppReader(new String(Files.readAllBytes(file.toPath())));
            for(ArmrApp app = reader.readNextApp(); app != null; app = reader.readNextApp()) {
                apps.add(app);
            }
        } catch(IOException e) {
            throw new InvalidRuleException(Messages.localRulesFileInvalid(file.getPath()), e);
        } catch(InvalidArmrSyntaxError | InvalidArmrAppException | InvalidArmrRuleException e) {
            // A syntax or rule error is committed as an engine event before the exception is
            // thrown.
            ArmrLogger.syntaxErrorEngineEvent("Invalid rules in " + file.getPath(), e.getMessage()).commit();
            throw new InvalidRuleException("Invalid rules in " + file.getPath() + ": " + e.getMessage(), e);
        }
    }

    private RuleSet[] createRuleSets() {
        final RuleSet[] ruleSets = new RuleSet[RuleType.values().length];
        for(RuleType type : RuleType.values()) {
            // The array is indexed by RuleType ordinal, the layout that ArmrRuleToLegacyRule.add
            // and installRuleSets rely on.
            ruleSets[type.ordinal()] = ruleFactory.createRuleSetImpl(type);
        }
        return ruleSets;
    }

    /**
     * A set equal to the one in force keeps that one; otherwise the old rules are unlinked and
     * unloaded and the new ones linked.
     */
    private static void installRuleSets(RuleSet[] ruleSets) {
        for(RuleType type : RuleType.values()) {
            final RuleSet active = RuleSet.getRuleSet(type);
            if(active.equals(ruleSets[type.ordinal()])) {
                // Keeping the active instance means an unchanged set logs no lifecycle events and
                // stays the same object after install.
                ruleSets[type.ordinal()] = active;
                continue;
            }
            logLifecycleEvent(active, CefEventType.UNLINK_RULE);
            logLifecycleEvent(active, CefEventType.UNLOAD_RULE);
            logLifecycleEvent(ruleSets[type.ordinal()], CefEventType.LINK_RULE);
        }
        // All types switch in one call, after the events of every changed type have been logged.
        RuleSet.install(ruleSets);
    }

    /**
     * Tainting is on for the sources that the tainted rules in force watch, and off without such rules.
     */
    private static void enableTainting(RuleSet[] ruleSets) {
        final EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);
        // e.g. one rule watching sources a and b and another watching b enable exactly {a, b}.
        for(RuleSet ruleSet : ruleSets) {
            for(Rule rule : ruleSet.getAllRules()) {
                if(rule instanceof TaintedRule) {
                    sources.addAll(((TaintedRule) rule).getTaintSources().getSources());
                }
            }
        }
        if(sources.isEmpty()) {
            Environment.getEnvironment().setTaintingDisabled();
        } else {
            Environment.getEnvironment().setTaintingEnabled(sources);
        }
    }

    /**
     * Empty single-rule sets list a null rule, so they are skipped.
     */
    private static void logLifecycleEvent(RuleSet ruleSet, CefEventType eventType) {
        if(ruleSet.isEmpty()) {
            return;
        }
        for(Rule rule : ruleSet.getAllRules()) {
            if(rule != null) {
                rule.logRuleLifecycleEvent(eventType);
            }
        }
    }
}
