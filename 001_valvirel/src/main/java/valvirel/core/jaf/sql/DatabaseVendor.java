/*
 * Maps each vendor constant to its lowercase parameter string, in both directions, through
 * fromParameter and toString.
 */
package valvirel.core.jaf.sql;

/**
 * The database vendors a rule can name. toString() gives the rule parameter value, which is also
 * logged as the event's databaseVendor.
 */
public enum DatabaseVendor {
    MYSQL("mysql"),
    POSTGRESQL("postgresql"),
    ORACLE("oracle"),
    SQLSERVER("sqlserver"),
    DB2("db2");

    private final String parameter;

    DatabaseVendor(String parameter) {
        this.parameter = parameter;
    }

    /**
     * Exact match on the parameter value. Null for "any" and for unknown values.
     */
    public static DatabaseVendor fromParameter(String parameter) {
        for (DatabaseVendor vendor : values()) {
            // The match is case-sensitive: "MySQL" gives null, and so does a null parameter.
            if (vendor.parameter.equals(parameter)) {
                return vendor;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return parameter;
    }
}
