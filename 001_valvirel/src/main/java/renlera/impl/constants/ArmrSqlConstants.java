/*
 * Holds the keys of an sql rule and the two detection modes of injection.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrSqlConstants {
    public static final ArmrConstant SQL_KEY = new ArmrConstant("sql");
    public static final ArmrConstant DATABASE_KEY = new ArmrConstant("database");
    public static final ArmrConstant INJECTION_KEY = new ArmrConstant("injection");
    public static final ArmrConstant PERMIT_KEY = new ArmrConstant("permit");
    /**
     * Values written inside injection(...); without an injection key the mode is exploits, as
     * ArmrSql.getDetectionMode states.
     */
    public static final ArmrConstant EXPLOITS = new ArmrConstant("exploits");
    public static final ArmrConstant ATTEMPTS = new ArmrConstant("attempts");

    private ArmrSqlConstants() {}
}
