/*
 * Tests StringArmrAppReader on ARMR app text. One document holds two apps with a rule of each type
 * and checks the values read back. A table of broken apps checks that each is refused with the
 * expected exception type and message prefix.
 */
package renlera.impl.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrSeverity;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.patch.ArmrPatch;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.impl.core.InvalidArmrAppException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class StringArmrAppReaderTest {

    /**
     * The first app needs version 2.4 and declares one rule per type in the order the test
     * expects. The second app gives its version as a quoted string, so both version forms are
     * read.
     */
    private static final String APPS = String.join("\n",
            "// one rule of each type",
            "app(\"All\") {",
            "  requires(version: ARMR/2.4)",
            "  dns(\"Block evil\", os: [any]) { lookup(\"*.evil.example.com\") protect(message: \"DNS blocked\", severity: 7) }",
            "  filesystem(\"Deny shadow\", os: [linux]) { read(\"/etc/shadow\") protect(message: \"denied\", log: false) }",
            "  http(\"Same origin\") { request(\"/app\") csrf(same-origin, hosts: [\"example.com\"]) protect() }",
            "  library(\"Libs\") { load(\"/opt/lib.so\") allow() }",
            "  marshal(\"Harden\") { deserialize(java, xml) protect() }",
            "  patch(\"Fix\") { function(\"a.B.c()V\", checksums: [\"ab12\"]) code(language: java) {{ return; }} }",
            "  process(\"Deny shells\", os: [linux, mac]) { execute(\"/bin/sh\") protect(stacktrace: full) }",
            "  sanitization(\"Sanitize\") { undetermined(values: safe) detect() }",
            "  socket(\"Upgrade\") { accept(\"0.0.0.0:8443\") allow(upgrade-tls: any) }",
            "  sql(\"Injection\") { database(any) injection(attempts) input(httprequest) detect() }",
            "}",
            "app(\"Second\") { requires(version: \"ARMR/2.0\") process(\"p\") { execute(\"/x\") detect() } }");

    @Test
    void readsAppsWithEveryRuleType() throws IOException {
        // One reader serves every app: readNextApp returns apps in text order and null once none
        // remain.
        StringArmrAppReader reader = new StringArmrAppReader(APPS);
        ArmrApp app = reader.readNextApp();
        assertEquals("All", app.getAppName().toString());
        // The version comes back without its ARMR/ prefix, so ARMR/2.4 gives "2.4".
        assertEquals("2.4", app.getRequiredVersion().toString());
        List<ArmrRule> rules = new ArrayList<>();
        for (ArmrRuleIterator it = app.getRuleIterator(); it.hasNext(); ) {
            rules.add(it.next());
        }
        assertEquals("[dns, filesystem, http, library, marshal, patch, process, sanitization, socket, sql]",
                rules.stream().map(r -> r.getRuleType().toString()).toList().toString());

        ArmrDns dns = (ArmrDns) rules.get(0);
        assertEquals(new ArmrString("Block evil"), dns.getRuleName());
        assertEquals(new ArmrList(new ArmrString("*.evil.example.com")), dns.getLookupTarget());
        assertEquals(ArmrActionType.PROTECT, dns.getAction().getActionType());
        // The numeric severity 7 in the text is expected back as HIGH.
        assertEquals(ArmrSeverity.HIGH, dns.getAction().getSeverity());
        assertEquals("DNS blocked", dns.getAction().getLogMessage().toString());
        // Each rule links back to the app that declared it.
        assertEquals(app, dns.getApp());

        ArmrFileSystem fs = (ArmrFileSystem) rules.get(1);
        assertEquals(ArmrFileSystemOperation.READ, fs.getOperation());
        assertEquals(new ArmrList(new ArmrConstant("linux")), fs.getTargetOSList());
        // log: false is read into the action's shouldLog flag.
        assertEquals(ArmrBoolean.FALSE, fs.getAction().shouldLog());
        assertEquals("same-origin", ((ArmrHttp) rules.get(2)).getCsrfConfiguration().getAlgorithm().toString());
        // The code between the double braces is kept trimmed, so "{{ return; }}" yields "return;".
        assertEquals("return;", ((ArmrPatch) rules.get(5)).getCode().getSourceCode().toString());
        // The process rule is read through ArmrActionableRule, so any actionable rule exposes its
        // stacktrace setting.
        assertEquals("full", ((ArmrActionableRule) rules.get(6)).getAction().getStacktrace().toString());
        ArmrSocket socket = (ArmrSocket) rules.get(8);
        // allow(upgrade-tls: any) gives an action that carries an attribute, so the socket action
        // is an ArmrActionWithAttribute.
        assertEquals(ArmrActionAttribute.UPGRADE_TLS, ((ArmrActionWithAttribute) socket.getAction()).getAttribute());
        assertEquals("attempts", ((ArmrSql) rules.get(9)).getDetectionMode().toString());

        assertEquals("Second", reader.readNextApp().getAppName().toString());
        // After both apps the reader is exhausted and returns null instead of throwing.
        assertNull(reader.readNextApp());
    }

    /**
     * Supplies the cases to refusesInvalidApps through MethodSource.
     */
    static Stream<Arguments> invalidApps() {
        // A dns rule with its action slot left as %s, so each case varies only the action part.
        String dns = "dns(\"d\") { lookup(\"x\") %s }";
        return Stream.of(
                Arguments.of("syntax error", "// rules\n" + app("2.3", "dns(\"d\") {\n lookup(\"x\") protect( }"),
                        "line 4:22 mismatched input '}'"),
                Arguments.of("unknown key", app("2.3", String.format(dns, "resolve() protect()")),
                        "unknown declaration \"resolve\" in dns rule"),
                Arguments.of("missing action", app("2.3", String.format(dns, "")),
                        "dns rule must declare one action of [protect, allow, detect]"),
                Arguments.of("second action", app("2.3", String.format(dns, "protect() detect()")),
                        "dns rule must declare exactly one action, found \"protect\" and \"detect\""),
                Arguments.of("duplicate rule name", app("2.3", String.format(dns, "protect()") + String.format(dns, "allow()")),
                        "duplicate rule name within the same app. Offending rule name \"d\""),
                Arguments.of("type below its version band", app("2.0", String.format(dns, "protect()")),
                        "app \"A\" does not contain any valid rules"),
                Arguments.of("unsupported version", app("2.9", String.format(dns, "protect()")),
                        "unknown ARMR language version 2.9. Supported versions: [1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 2.0, 2.1, 2.2, 2.3, 2.4]"),
                Arguments.of("unrecognized version", app("0.9", String.format(dns, "protect()")),
                        "required ARMR language version not recognized"));
    }

    /**
     * Wraps the rules in an app named "A" that requires the given version; the newline after
     * requires starts the rules on the next line.
     */
    private static String app(String version, String rules) {
        return "app(\"A\") { requires(version: ARMR/" + version + ")\n " + rules + " }";
    }

    /**
     * Runs once per case and uses the case name as the display name.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("invalidApps")
    void refusesInvalidApps(String name, String text, String message) {
        // The type is chosen by case name: only the syntax case expects InvalidArmrSyntaxError,
        // and every other case expects InvalidArmrAppException.
        Class<? extends RuntimeException> type = name.equals("syntax error") ? InvalidArmrSyntaxError.class
                : InvalidArmrAppException.class;
        // Both the constructor and readNextApp run inside the lambda, so a throw from either
        // satisfies the check.
        RuntimeException e = assertThrows(type, () -> new StringArmrAppReader(text).readNextApp());
        // startsWith lets the real message go on past the expected text; on failure the full
        // message is shown.
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }
}
