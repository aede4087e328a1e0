package renlera.api.dns;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * dns("name") { lookup("host", ...) action(...) }
 */
public interface ArmrDns extends ArmrActionableRule {

    /**
     * The host names (strings, * allowed as the first label) looked up.
     */
    ArmrList getLookupTarget();
}
