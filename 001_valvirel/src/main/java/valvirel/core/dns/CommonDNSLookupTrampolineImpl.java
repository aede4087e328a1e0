/*
 * Hook body for host name lookups; it hands the allow decision for each name entirely to
 * DNSLookupBackend.isAllowed.
 */
package valvirel.core.dns;

import valvirel.core.jaf.dns.DNSLookupBackend;

/**
 * Hook body of the host name lookups of java.net.InetAddress. The rewritten lookup throws
 * UnknownHostException when the answer is false.
 */
public final class CommonDNSLookupTrampolineImpl {

    public boolean lookupEvent(final String hostName) {
        return DNSLookupBackend.isAllowed(hostName);
    }
}
