package valvirel.core.jaf.sql;

import valvirel.core.utils.WeakIdentityMap;

/**
 * Tainted SQL kept per statement (or connection) object, held weakly and keyed by identity.
 */
class WeakMapOfStatementQueries extends WeakIdentityMap<String> {
}
