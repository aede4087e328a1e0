/*
 * Enumerates the legacy rule types, each tagged with its Category. RuleSet uses the ordinals as
 * array indexes, so adding or reordering constants changes that indexing.
 */
package valvirel.core.jaf;

import java.util.EnumSet;
import java.util.Set;

/**
 * Legacy rule types. Each belongs to one Category; the readable name is the category and the kind,
 * e.g. "network:tcptossl".
 */
public enum RuleType {
    FILE_EXEC(Category.FILE),
    FILE_NATIVE(Category.FILE),
    NETWORK_BIND(Category.NETWORK),
    NETWORK_CONNECT(Category.NETWORK),
    NETWORK_SERVERBIND(Category.NETWORK),
    NETWORK_ACCEPT(Category.NETWORK),
    NETWORK_DNS(Category.NETWORK),
    NETWORK_TCPTOSSL(Category.NETWORK),
    NETWORK_TLSUPGRADE(Category.NETWORK),
    SQLI_DATABASE(Category.SQLI),
    XSS_HTML(Category.XSS),
    CSRF_STP(Category.CSRF),
    CSRF_STP_CONFIG(Category.CSRF),
    SESSION_PROTECT(Category.SESSION),
    PATH_TRAVERSAL(Category.PATH),
    HEADER_SERVLET(Category.HEADER),
    REDIRECT_SERVLET(Category.REDIRECT),
    DESERIAL_HARDEN(Category.DESERIAL);

    /**
     * Holds the four socket rule types that have NetworkRule subclasses; the DNS, TCP-to-SSL and
     * TLS upgrade types are not in this set.
     */
    public static final Set<RuleType> NETWORK_CONNECTION_RULE_TYPES =
            EnumSet.of(NETWORK_BIND, NETWORK_CONNECT, NETWORK_SERVERBIND, NETWORK_ACCEPT);

    private final Category category;

    RuleType(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * The first '_' becomes ':', the others '-': CSRF_STP_CONFIG gives "csrf:stp-config".
     */
    public String getReadableName() {
        // replaceFirst takes a regex, but '_' has no special meaning in one; FILE_EXEC gives
        // "file:exec", and NETWORK_TCPTOSSL, which has a single underscore, gives
        // "network:tcptossl".
        return name().toLowerCase().replaceFirst("_", ":").replace('_', '-');
    }
}
