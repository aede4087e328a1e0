/*
 * Describes an sql rule: the database vendor or any, whether exploits or mere attempts are
 * flagged, and an optional permit option.
 */
package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrActionableRule;

/**
 * sql("name") { database(vendor|any) injection(exploits|attempts) permit(value) input(...) action(...) }
 */
public interface ArmrSql extends ArmrActionableRule {

    ArmrConstant getDatabase();

    /**
     * exploits (the default) or attempts.
     */
    ArmrConstant getDetectionMode();

    /**
     * The permit option, or null.
     */
    ArmrConstant getPermit();
}
