package renlera.impl.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;

import java.util.Objects;

public class ArmrCodeImpl implements ArmrCode {
    private final ArmrConstant language;
    private final ArmrString sourceCode;

    public ArmrCodeImpl(ArmrConstant language, ArmrString sourceCode) {
        this.language = language;
        this.sourceCode = sourceCode;
    }

    @Override
    public ArmrConstant getLanguage() {
        return language;
    }

    @Override
    public ArmrString getSourceCode() {
        return sourceCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmrCodeImpl && language.equals(((ArmrCodeImpl) o).language)
                && sourceCode.equals(((ArmrCodeImpl) o).sourceCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(language, sourceCode);
    }
}
