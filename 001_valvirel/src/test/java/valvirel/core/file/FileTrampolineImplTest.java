/*
 * Tests of the file path hook: pathEvent refuses only paths in which tainted input forms a
 * traversal of the kinds named in the filesystem rule, and logs an event for each refusal.
 */
package valvirel.core.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;

class FileTrampolineImplTest {
    private final FileTrampolineImpl hooks = new FileTrampolineImpl();

    @Test
    void taintedTraversalIsRefused() throws Exception {
        TestRules.load("filesystem(\"PathTest\") { traversal(relative, absolute) input(httprequest) protect() }");
        long before = TestRules.events("PathTest");
        // A tainted ../.. after a fixed prefix and a tainted absolute path are both refused,
        // giving two events in all.
        assertFalse(hooks.pathEvent(TestRules.taint("/var/www/", "../../etc/passwd", "")));
        assertFalse(hooks.pathEvent(TestRules.taint("", "/etc/passwd", "")));
        assertEquals(before + 2, TestRules.events("PathTest"));
        // The same traversal passes when it is untainted, and .. inside a name like a..b is no
        // parent segment.
        assertTrue(hooks.pathEvent("/var/www/../../etc/passwd"));
        assertTrue(hooks.pathEvent(TestRules.taint("/var/www/", "a..b/c", "")));
    }

    @Test
    void relativeRuleLetsAbsolutePass() throws Exception {
        TestRules.load("filesystem(\"PathRel\") { traversal(relative) input(httprequest) protect() }");
        // With only relative named, a tainted absolute path passes but a tainted ../ does not.
        assertTrue(hooks.pathEvent(TestRules.taint("", "/etc/passwd", "")));
        assertFalse(hooks.pathEvent(TestRules.taint("", "../x", "")));
    }
}
