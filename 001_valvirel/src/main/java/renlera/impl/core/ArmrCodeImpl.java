/*
 * Holds the source text of a rule's code block and makes two code objects equal exactly when their
 * ArmrString texts are equal. This lets rule equality compare code by content.
 */
package renlera.impl.core;

import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;

public class ArmrCodeImpl implements ArmrCode {
    private final ArmrString sourceCode;

    public ArmrCodeImpl(ArmrString sourceCode) {
        this.sourceCode = sourceCode;
    }

    @Override
    public ArmrString getSourceCode() {
        return sourceCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmrCodeImpl && sourceCode.equals(((ArmrCodeImpl) o).sourceCode);
    }

    @Override
    public int hashCode() {
        return sourceCode.hashCode();
    }
}
