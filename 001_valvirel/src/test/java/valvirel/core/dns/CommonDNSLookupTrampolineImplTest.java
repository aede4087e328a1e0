/*
 * Tests of the DNS lookup hook against loaded dns rules: lookupEvent returns false where a rule
 * refuses the host name and true otherwise.
 */
package valvirel.core.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;

class CommonDNSLookupTrampolineImplTest {
    private final CommonDNSLookupTrampolineImpl hooks = new CommonDNSLookupTrampolineImpl();

    @Test
    void parentDomainRuleRefusesSubdomainsWithEvent() throws Exception {
        // *.evil.test covers subdomains at any depth and evil.test itself, while the more specific
        // allow for ok.evil.test wins over it.
        TestRules.load("dns(\"DnsTest\") { lookup(\"*.evil.test\") protect(message: \"dns refused\", severity: 7) }\n"
                + "dns(\"DnsOk\") { lookup(\"ok.evil.test\") allow() }");
        // Counting events by host name shows that one refusal logs exactly one event.
        long before = TestRules.events("a.b.evil.test");
        assertFalse(hooks.lookupEvent("a.b.evil.test"));
        assertEquals(before + 1, TestRules.events("a.b.evil.test"));
        // Upper case and a trailing dot do not get round the rule.
        assertFalse(hooks.lookupEvent("A.Evil.Test."));
        assertFalse(hooks.lookupEvent("evil.test"));
        assertTrue(hooks.lookupEvent("ok.evil.test"));
        // notevil.test only shares a text suffix, not a whole label, so it is allowed.
        assertTrue(hooks.lookupEvent("notevil.test"));
        assertTrue(hooks.lookupEvent("localhost"));
    }

    @Test
    void wildcardLeavesLocalhostAllowed() throws Exception {
        TestRules.load("dns(\"DnsAll\") { lookup(\"*\") protect() }");
        assertFalse(hooks.lookupEvent("example.org"));
        assertTrue(hooks.lookupEvent("localhost"));
        assertTrue(hooks.lookupEvent("127.0.0.1"));
    }
}
