/*
 * Reads the deserialize declaration once from the symbol table and checks that it is a non-empty
 * list whose every item is a supported deserialization kind, returning that same list. It reports
 * deserialize as its only allowed key, so a structure validator fed with it accepts that
 * declaration. The supported kinds come through the overridable supportedTypes(), so a subclass
 * widens both the check and the error messages.
 */
package renlera.impl.marshal.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrMarshalConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrDeclarationValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * deserialize(java): the deserialization kinds a marshal rule hardens.
 */
public class DeserializeTypeValidator implements ArmrDeclarationValidator {

    private static final List<ArmrConstant> SUPPORTED_TYPES = Collections.singletonList(ArmrMarshalConstants.JAVA);

    private final ArmrObject types;

    public DeserializeTypeValidator(Map<String, ArmrObject> visitorSymbolTable) {
        // Null when the rule has no deserialize declaration, and validateDeserializeTypes then
        // rejects it.
        this.types = visitorSymbolTable.get(ArmrMarshalConstants.DESERIALIZE_KEY.toString());
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrMarshalConstants.DESERIALIZE_KEY);
    }

    protected List<ArmrConstant> supportedTypes() {
        return SUPPORTED_TYPES;
    }

    public ArmrList validateDeserializeTypes() throws InvalidArmrRuleException {
        if (!(types instanceof ArmrList) || ((ArmrList) types).size() == 0) {
            throw new InvalidArmrRuleException("marshal rule requires deserialize(" + supportedTypes() + ")");
        }
        for (ArmrObject type : ((ArmrList) types).getArmrObjects()) {
            // contains relies on equals, so deserialize(java, xml) fails here at xml.
            if (!supportedTypes().contains(type)) {
                throw new InvalidArmrRuleException("deserialize takes " + supportedTypes() + ", found " + type);
            }
        }
        return (ArmrList) types;
    }
}
