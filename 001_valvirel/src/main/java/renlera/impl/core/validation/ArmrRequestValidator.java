/*
 * Reads the request declaration once, when constructed. validateUriPaths returns it after checking
 * that it is a non-empty list of strings. When request is absent, it returns a one-element list
 * holding anyUri instead. allowedKeys lets the structure check accept request.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * request("/uri", ...): the request URIs a rule applies to.
 */
public class ArmrRequestValidator implements ArmrDeclarationValidator {
    private final ArmrObject uris;
    private final ArmrString anyUri;

    /**
     * @param anyUri the URI standing for every request, used when no request is declared
     */
    public ArmrRequestValidator(Map<String, ArmrObject> visitorSymbolTable, ArmrString anyUri) {
        this.uris = visitorSymbolTable.get(ArmrGeneralConstants.REQUEST_KEY.toString());
        this.anyUri = anyUri;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Collections.singletonList(ArmrGeneralConstants.REQUEST_KEY);
    }

    public ArmrList validateUriPaths() throws InvalidArmrRuleException {
        if (uris == null) {
            // A new list is built on every call, holding only anyUri.
            return new ArmrList(anyUri);
        }
        // request with no URIs is an error, unlike leaving request out.
        if (((ArmrList) uris).size() == 0) {
            throw new InvalidArmrRuleException("\"request\" requires at least one URI");
        }
        // Only the type is checked; unlike paths, an empty URI string passes.
        for (ArmrObject uri : ((ArmrList) uris).getArmrObjects()) {
            if (!(uri instanceof ArmrString)) {
                throw new InvalidArmrRuleException("\"request\" takes URI strings, found " + uri);
            }
        }
        return (ArmrList) uris;
    }
}
