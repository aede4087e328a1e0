/*
 * Gives access to the text of a rule's code block.
 */
package renlera.api.core;

import renlera.api.ArmrString;

/**
 * A code block (its language is java): its source text.
 */
public interface ArmrCode {

    ArmrString getSourceCode();
}
