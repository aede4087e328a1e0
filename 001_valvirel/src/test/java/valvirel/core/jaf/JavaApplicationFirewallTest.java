/*
 * Tests of the rule load cycle of JavaApplicationFirewall. One test checks what a good load
 * stores: a DESERIAL_HARDEN rule per marshal type, patch storage in ArmrRules, and the load and
 * link events. The parameterized test loads a known set, feeds broken files through refreshRules
 * and initRules, and checks three things: the earlier rules stay in force, a refresh still counts
 * as a reload, and a later good load replaces everything.
 */
package valvirel.core.jaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renlera.api.core.ArmrRuleType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import valvirel.core.TestRules;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrRules;
import valvirel.core.env.Environment;

/** The load cycle of the rules: what a load puts in force, and what a failed load leaves. */
class JavaApplicationFirewallTest {

    /**
     * The rule set each failed-load case starts from: a marshal rule named Keep for java, and one
     * patch.
     */
    private static final String KEEP = "marshal(\"Keep\") { deserialize(java) protect() }\n"
            + "patch(\"KeepPatch\") { function(\"a.B.c()V\", checksums: [\"ab12\"]) code(language: java) {{ return; }} }";

    @TempDir
    Path dir;

    @Test
    void marshalAndPatchRulesAreStoredWithTheirEvents() throws Exception {
        // Events are counted by rule name in the shared log, so the baseline is taken before the
        // load.
        long before = TestRules.events("|Harden|") + TestRules.events("|Fix|");
        TestRules.load("marshal(\"Harden\") { deserialize(java, xml) protect() }\n"
                + "patch(\"Fix\") { function(\"a.B.c()V\", checksums: [\"ab12\"]) code(language: java) {{ return; }} }");
        // A marshal rule with two types yields one DESERIAL_HARDEN rule per type, keyed by the
        // type name.
        assertEquals(List.of("java", "xml"), RuleSet.getRuleSet(RuleType.DESERIAL_HARDEN).getAllRules().stream()
                .map(Rule::getParameter).sorted().toList());
        assertFalse(RuleSet.getRule(RuleType.DESERIAL_HARDEN, "java").isAllowed());
        ArmrBoundedRuleStorage<?> patches = ArmrRules.getRulesFor(ArmrRuleType.PATCH);
        assertFalse(patches.isEmpty());
        // With no sql rule loaded, there is no SQL storage at all: null, not empty.
        assertNull(ArmrRules.getRulesFor(ArmrRuleType.SQL));
        // a load event for each rule, and a link event for each marshal type and for the patch
        assertEquals(before + 5, TestRules.events("|Harden|") + TestRules.events("|Fix|"));
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            duplicate rule          | Invalid rule "M2": Only one marshal rule is allowed | marshal("M1") { deserialize(java) detect() } marshal("M2") { deserialize(java) protect() }
            invalid rule parameter  | Invalid rule "X"                                    | http("X") { request("/a") xss(colour: "red") protect() }
            syntax error            | Invalid rules in                                    | marshal("M1") { deserialize(java) detect()
            """)
    void aFailedLoadKeepsTheRulesInForce(String name, String message, String rules) throws Exception {
        // Installs the test environment that the firewall below is built over.
        TestRules.load(KEEP);
        Path file = Files.writeString(dir.resolve("rules.armr"), "app(\"A\") { requires(version: ARMR/2.4)\n" + KEEP + "\n}");
        // Rewriting the file named by this property is how each new rule set is offered to the
        // firewall under test.
        System.setProperty("com.obnonex.rules.local", file.toString());
        JavaApplicationFirewall jaf = new JavaApplicationFirewall(Environment.getEnvironment());
        jaf.initRules();
        Object patches = ArmrRules.getRulesFor(ArmrRuleType.PATCH);

        Files.writeString(file, "app(\"A\") { requires(version: ARMR/2.4)\n" + rules + "\n}");
        // A refresh on a bad file does not throw. The counter still reaches 1, and the Keep rule
        // and the same patch storage stay in force.
        jaf.refreshRules();
        assertEquals(1, jaf.getRulesReloadCounter());
        assertEquals("Keep", ((BaseRule) RuleSet.getRule(RuleType.DESERIAL_HARDEN, "java")).getArmrRuleName());
        // Compared with equals against the storage taken before the failed refresh.
        assertEquals(patches, ArmrRules.getRulesFor(ArmrRuleType.PATCH));
        // initRules on the same bad file throws, with a message that starts with the text from the
        // table row.
        InvalidRuleException e = assertThrows(InvalidRuleException.class, jaf::initRules);
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
        assertEquals("Keep", ((BaseRule) RuleSet.getRule(RuleType.DESERIAL_HARDEN, "java")).getArmrRuleName());

        // a good load after the failed ones goes through
        Files.writeString(file, "app(\"A\") { requires(version: ARMR/2.4)\n marshal(\"New\") { deserialize(xml) protect() } }");
        jaf.refreshRules();
        assertEquals(2, jaf.getRulesReloadCounter());
        // The new file has neither a java marshal rule nor patches, and both are gone, so a good
        // load replaces the rules as a whole.
        assertNull(RuleSet.getRule(RuleType.DESERIAL_HARDEN, "java"));
        assertNotNull(RuleSet.getRule(RuleType.DESERIAL_HARDEN, "xml"));
        assertNull(ArmrRules.getRulesFor(ArmrRuleType.PATCH));
    }
}
