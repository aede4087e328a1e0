package valvirel.core.jaf.sql;

import valvirel.core.utils.WeakIdentityMap;

/**
 * The database vendor found for each connection, held weakly and keyed by identity.
 */
class WeakMapOfConnectionDatabaseVendors extends WeakIdentityMap<DatabaseVendor> {
}
