/*
 * Describes a socket rule by its single operation and that operation's address.
 */
package renlera.api.socket;

import renlera.api.core.ArmrActionableRule;

/**
 * socket("name") { connect|bind|listen|accept("host:port") action(...) }
 */
public interface ArmrSocket extends ArmrActionableRule {

    ArmrSocketOperation getOperation();
}
