/*
 * Collects the parts of a validated http rule and freezes them into an immutable ArmrHttp. Each
 * add method stores its values on the builder and returns it for chaining, and a later call of the
 * same method replaces the earlier value. createArmrRule copies every field into a new Http, so
 * changes made to the builder afterwards do not reach rules already created. CSRF and input
 * validation settings are wrapped in small value classes when added, and stay null when their add
 * method is never called.
 */
package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpCsrfConfiguration;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrHttpValidationType;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;


public class ArmrHttpRuleBuilder extends ArmrRuleBuilderBase<ArmrHttpRuleBuilder> {
    /**
     * Null stands for the authenticate feature, which has no pattern of its own.
     */
    private ArmrHttpFeaturePattern securityFeature;
    private ArmrList featureParameters;
    private ArmrList uriPaths;
    private ArmrHttpCsrfConfiguration csrfConfiguration;
    private ArmrHttpInputValidation inputValidation;

    /**
     * @param securityFeature the feature, or null for authenticate
     */
    public ArmrHttpRuleBuilder addFeature(ArmrHttpFeaturePattern securityFeature, ArmrList featureParameters) {
        this.securityFeature = securityFeature;
        this.featureParameters = featureParameters;
        return this;
    }

    public ArmrHttpRuleBuilder addUriPaths(ArmrList uriPaths) {
        this.uriPaths = uriPaths;
        return this;
    }

    /**
     * Each call makes a fresh Csrf holding the chosen algorithm constant and the host strings.
     */
    public ArmrHttpRuleBuilder addCsrfConfiguration(ArmrConstant algorithm, ArmrList hosts) {
        this.csrfConfiguration = new Csrf(algorithm, hosts);
        return this;
    }

    /**
     * Wraps the validation type, the target names and the remaining named checks into one
     * InputValidation.
     */
    public ArmrHttpRuleBuilder addInputValidation(ArmrHttpValidationType type, ArmrList names, ArmrList validations) {
        this.inputValidation = new InputValidation(type, names, validations);
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Http(this);
    }

    /**
     * Immutable snapshot of the builder; the builder itself also goes to ArmrRuleBase together
     * with the HTTP type.
     */
    private static final class Http extends ArmrRuleBase implements ArmrHttp {
        private final ArmrHttpFeaturePattern securityFeature;
        private final ArmrList featureParameters;
        private final ArmrList uriPaths;
        private final ArmrHttpCsrfConfiguration csrfConfiguration;
        private final ArmrHttpInputValidation inputValidation;

        Http(ArmrHttpRuleBuilder builder) {
            super(ArmrRuleType.HTTP, builder);
            this.securityFeature = builder.securityFeature;
            this.featureParameters = builder.featureParameters;
            this.uriPaths = builder.uriPaths;
            this.csrfConfiguration = builder.csrfConfiguration;
            this.inputValidation = builder.inputValidation;
        }

        @Override
        public ArmrHttpFeaturePattern getSecurityFeature() {
            return securityFeature;
        }

        @Override
        public ArmrBoolean isOpenRedirect() {
            // True only for the open redirect pattern; any other pattern, and null, give false.
            return ArmrBoolean.valueOf(securityFeature == ArmrHttpFeaturePattern.OPEN_REDIRECT);
        }

        @Override
        public ArmrBoolean isAuthenticate() {
            // A null feature is how the validator records authenticate, so a rule declaring
            // authenticate(...) reports true here and null from getSecurityFeature.
            return ArmrBoolean.valueOf(securityFeature == null);
        }

        @Override
        public ArmrHttpCsrfConfiguration getCsrfConfiguration() {
            return csrfConfiguration;
        }

        @Override
        public ArmrHttpInputValidation getInputValidation() {
            return inputValidation;
        }

        @Override
        public ArmrList getUriPaths() {
            return uriPaths;
        }

        @Override
        public ArmrList getFeatureParameters() {
            return featureParameters;
        }

        /**
         * Lists only the feature, its parameters and the URI paths; the CSRF and input validation
         * settings are not among the operands.
         */
        @Override
        protected Object[] operands() {
            return new Object[] {securityFeature, featureParameters, uriPaths};
        }
    }

    /**
     * Value holder for the csrf algorithm constant and host list, fixed at construction.
     */
    private static final class Csrf implements ArmrHttpCsrfConfiguration {
        private final ArmrConstant algorithm;
        private final ArmrList hosts;

        Csrf(ArmrConstant algorithm, ArmrList hosts) {
            this.algorithm = algorithm;
            this.hosts = hosts;
        }

        @Override
        public ArmrConstant getAlgorithm() {
            return algorithm;
        }

        @Override
        public ArmrList getHosts() {
            return hosts;
        }
    }

    /**
     * Value holder for validate(...): the type given first, the names list and the remaining named
     * checks.
     */
    private static final class InputValidation implements ArmrHttpInputValidation {
        private final ArmrHttpValidationType type;
        private final ArmrList names;
        private final ArmrList validations;

        InputValidation(ArmrHttpValidationType type, ArmrList names, ArmrList validations) {
            this.type = type;
            this.names = names;
            this.validations = validations;
        }

        @Override
        public ArmrHttpValidationType getType() {
            return type;
        }

        @Override
        public ArmrList getTargetNames() {
            return names;
        }

        @Override
        public ArmrList getValidations() {
            return validations;
        }
    }
}
