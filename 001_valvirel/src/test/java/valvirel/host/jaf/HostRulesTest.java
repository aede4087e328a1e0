/*
 * Runs the host-side enforcement of several rule types against real sockets, files and native
 * libraries. Each test loads rules with TestRules.load, which replaces those loaded before, then
 * asks a backend or interceptor for its decision; event counts taken before and after show which
 * rule logged. Covered are turning a plain server socket into an SSL one, TLS upgrade by port,
 * legacy exec checks on a file wrapper, and library rules that match on path and MD5 together.
 */
package valvirel.host.jaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.NativeRule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedNativeSecurityInterceptor;
import valvirel.host.jaf.tcptossl.TCPtoSSLBackend;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.ServerSocketBackend;

class HostRulesTest {

    @Test
    void tcpToSslGivesAnSslServerSocketThatAccepts() throws Exception {
        // protect(secure: any) on every address makes the backend hand out an SSL server socket.
        TestRules.load("socket(\"Secure\") { accept(\"0.0.0.0:*\") protect(secure: any) }");
        // Port 0 asks for any free port and 50 is the backlog.
        ServerSocketBackend server = new TCPtoSSLBackend()
                .getServerSocketBackend(InetAddressBackend.toStruct(InetAddress.getLoopbackAddress()), 0, 50);
        assertTrue(server.getServerSocket() instanceof SSLServerSocket);
        // Two rounds show that accept keeps returning SSL sockets after the first peer.
        for (int i = 0; i < 2; i++) {
            Socket peer = new Socket();
            peer.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            // The peer never handshakes, so this checks only the type of socket accept returns.
            assertTrue(server.accept(null).getSocket() instanceof SSLSocket);
            peer.close();
        }
        server.close();
        // Loading allow(secure: any) in place of protect leaves the next server socket plain.
        TestRules.load("socket(\"Plain\") { accept(\"0.0.0.0:*\") allow(secure: any) }");
        server = new TCPtoSSLBackend().getServerSocketBackend(InetAddressBackend.toStruct(InetAddress.getLoopbackAddress()), 0, 50);
        assertFalse(server.getServerSocket() instanceof SSLServerSocket);
        server.close();
    }

    @Test
    void tlsUpgradeByPortWithTheAllPortsRuleBehind() throws Exception {
        // The rule for port 8080 allows without upgrade and takes precedence there, while any
        // other port, such as 8443, still falls to the all-ports protect rule.
        TestRules.load("socket(\"UpgradeAll\") { accept(\"0.0.0.0:*\") protect(upgrade-tls: any) }\n"
                + "socket(\"Not8080\") { accept(\"0.0.0.0:8080\") allow(upgrade-tls: any) }");
        assertTrue(TLSUpgradeBackend.getInstance().getRuleSet().shouldUpgradePort(8443));
        assertFalse(TLSUpgradeBackend.getInstance().getRuleSet().shouldUpgradePort(8080));
        // Upgrade rules go to the TLS upgrade rule set, so the TCP-to-SSL rule set stays empty.
        assertTrue(RuleSet.getRuleSet(RuleType.NETWORK_TCPTOSSL).getAllRules().isEmpty());
    }

    @Test
    void legacyExecCheckOfAFile() throws Exception {
        TestRules.load("process(\"NoT\") { execute(\"/usr/bin/t*\") protect() }");
        FileEntitySecurityWrapper<File> wrapper = new FileEntitySecurityWrapper<File>(new File("/usr/bin/true"), "/usr/bin/true");
        // Without a legacy interceptor the wrapper allows exec even of a path the rule matches.
        assertTrue(wrapper.isAllowedFileExec());
        // The rule applies to this wrapper only once the FILE_EXEC interceptor is added.
        wrapper.addLegacyInterceptor(RuleType.FILE_EXEC);
        assertFalse(wrapper.isAllowedFileExec());
        FileEntitySecurityWrapper<File> echo = new FileEntitySecurityWrapper<File>(new File("/usr/bin/echo"), "/usr/bin/echo");
        echo.addLegacyInterceptor(RuleType.FILE_EXEC);
        // The pattern /usr/bin/t* does not match echo, so it stays allowed.
        assertTrue(echo.isAllowedFileExec());
    }

    @Test
    void libraryRuleMatchesPathAndMd5() throws Exception {
        // Uses a native library from the running JDK so the file exists; the path follows a Linux
        // JDK layout.
        File lib = new File(System.getProperty("java.home"), "lib/libzip.so");
        // Hashes the whole file; the digest is then written as lowercase hex, two digits per byte,
        // which is the form placed after ;md5= in the rule.
        byte[] digest = MessageDigest.getInstance("MD5").digest(new FileInputStream(lib).readAllBytes());
        StringBuilder md5 = new StringBuilder();
        for (byte b : digest) {
            md5.append(String.format("%02x", b));
        }
        TestRules.load("library(\"NoZip\") { load(\"" + lib + ";md5=" + md5 + "\") protect() }");
        long before = TestRules.events("NoZip");
        assertFalse(UncachedNativeSecurityInterceptor.isAllowed(lib.getPath()));
        assertEquals(before + 1, TestRules.events("NoZip"));
        // A rule naming one file does not match another library in the same directory.
        assertTrue(UncachedNativeSecurityInterceptor.isAllowed(lib.getParent() + "/libnet.so"));
        TestRules.load("library(\"OtherZip\") { load(\"" + lib + ";md5=00112233445566778899aabbccddeeff\") protect() }");
        // With a checksum that differs from the file's, the rule no longer matches and loading is
        // allowed.
        assertTrue(UncachedNativeSecurityInterceptor.isAllowed(lib.getPath()));
        TestRules.load("library(\"AnyLib\") { load(\"" + lib.getParent() + "/*.so\") protect() }");
        assertFalse(UncachedNativeSecurityInterceptor.isAllowed(lib.getParent() + "/libnet.so"));
        // Building a native rule with null for its last two arguments fails as an invalid rule.
        assertThrows(InvalidRuleException.class, () -> new NativeRule(lib.getPath(), Action.PROTECT, null, null));
    }
}
