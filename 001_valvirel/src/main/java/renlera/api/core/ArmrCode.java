package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;

/**
 * A code block: its language and its source text.
 */
public interface ArmrCode {

    ArmrConstant getLanguage();

    ArmrString getSourceCode();
}
