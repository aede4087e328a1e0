/*
 * Builds the version 2.3 socket rule validator: it keeps everything from the 2.1 validator and
 * replaces only the action validator with the 2.3-plus one for socket rules.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;

import java.util.List;
import java.util.Map;

/**
 * As 2.1, with the 2.3 action (stacktrace).
 */
public class ArmrSocketValidator2_3 extends ArmrSocketValidator2_1 {

    public ArmrSocketValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        // This replaces the action validator that the 2.1 constructor set, so validate runs this
        // one. SUPPORTED_ACTIONS is inherited, not declared here.
        this.actionValidator = new ArmrActionValidator2_3Plus(visitorSymbolTable, ArmrRuleType.SOCKET) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }

            @Override
            protected boolean acceptsAttributes() {
                // Unlike the 2.3 SQL validator's action validator, this override answers true to
                // acceptsAttributes.
                return true;
            }
        };
    }
}
