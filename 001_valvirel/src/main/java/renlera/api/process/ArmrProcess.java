/*
 * Describes a process rule by the programs whose execution it governs.
 */
package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * process("name") { execute("/bin/sh", ...) action(...) }
 */
public interface ArmrProcess extends ArmrActionableRule {

    ArmrList getProcessList();
}
