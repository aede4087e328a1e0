/*
 * Describes an http rule: the request URIs it covers, the single security feature it applies and
 * that feature's parameters. It also gives the csrf or validate configuration where the feature
 * has one, along with the action to take.
 */
package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * http("name") { request("/uri", ...) feature(...) input(...) action(...) }, with exactly one
 * feature key: validate, xss, csrf, redirect, headers or authenticate.
 */
public interface ArmrHttp extends ArmrActionableRule {

    /**
     * The feature, or null for an authenticate rule.
     */
    ArmrHttpFeaturePattern getSecurityFeature();

    ArmrBoolean isOpenRedirect();

    /**
     * An authenticate rule has no feature pattern, so this flag, not getSecurityFeature,
     * identifies it.
     */
    ArmrBoolean isAuthenticate();

    /**
     * Set for a csrf rule, else null.
     */
    ArmrHttpCsrfConfiguration getCsrfConfiguration();

    /**
     * Set for a validate rule, else null.
     */
    ArmrHttpInputValidation getInputValidation();

    /**
     * The request URIs (strings). Without a request key it is [""], which stands for every URI.
     */
    ArmrList getUriPaths();

    /**
     * The parameters of the feature key as written.
     */
    ArmrList getFeatureParameters();
}
