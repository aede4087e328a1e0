/*
 * Lets ArmrRuleStructureValidator2_0Plus gather, through feedValidators, every key a rule may
 * declare.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;

import java.util.List;

/**
 * A validator of some declarations of a rule. The structure validator accepts the keys that its
 * validators name.
 */
public interface ArmrDeclarationValidator {

    List<ArmrConstant> allowedKeys();
}
