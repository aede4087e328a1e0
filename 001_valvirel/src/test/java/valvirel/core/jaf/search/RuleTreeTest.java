/*
 * Tests which paths and addresses select a rule from the trees built by a single load of process,
 * socket and filesystem rules in @BeforeAll. Process rules are looked up through RuleSet under
 * FILE_EXEC and connects under NETWORK_CONNECT. Read rules go through the FileSystemRuleStorage
 * from ArmrRules, where a match makes canReadTo false.
 */
package valvirel.core.jaf.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import renlera.api.core.ArmrRuleType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import valvirel.core.TestRules;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/** Which rule of a tree applies to a path or an address: exact, prefix, wildcard, file name and extension matches. */
class RuleTreeTest {

    @BeforeAll
    static void rules() throws Exception {
        // The process entries show each match kind: an exact file, a directory prefix, a
        // one-segment wildcard, a bare file name and an extension.
        TestRules.load("process(\"P\") { execute(\"/bin/sh\", \"/srv/tools\", \"/opt/*/run\", \"runme\", \".cmd\") protect() }\n"
                + "socket(\"S\") { connect(\"*.example.com:443\") protect() }\n"
                + "filesystem(\"R\") { read(\"/etc/*.conf\", \"/var/log\", \"secret.key\") protect() }");
    }

    /**
     * /bin/../bin/sh matches after normalising, /bin/shell shows the exact entry is no text
     * prefix, and /opt/x/y/run shows * spans one segment only.
     */
    @ParameterizedTest(name = "process {0}: {1}")
    @CsvSource({
            "/bin/sh, true", "/bin/shell, false", "/bin/../bin/sh, true", "/srv/tools/a/b, true", "/opt/x/run, true",
            "/opt/x/y/run, false", "/home/u/runme, true", "/home/u/a.cmd, true"})
    void fileRuleTree(String path, boolean matched) {
        assertEquals(matched, RuleSet.getRule(RuleType.FILE_EXEC, path) != null);
    }

    @ParameterizedTest(name = "connect {0}: {1}")
    @CsvSource({"www.example.com:443, true", "www.example.com:80, false"})
    void networkRuleTree(String address, boolean matched) {
        // The port is part of the match, so *.example.com:443 does not cover port 80.
        assertEquals(matched, RuleSet.getRule(RuleType.NETWORK_CONNECT, address) != null);
    }

    @ParameterizedTest(name = "read {0}: {1}")
    @CsvSource({
            "/etc/app.conf, true", "/etc/sub/app.conf, false", "/etc/app.cnf, false", "/var/log/x, true", "/var/logs, false",
            "/home/u/secret.key, true"})
    void armrRuleTree(String path, boolean matched) {
        FileSystemRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
        assertEquals(!matched, storage.canReadTo(path));
    }
}
