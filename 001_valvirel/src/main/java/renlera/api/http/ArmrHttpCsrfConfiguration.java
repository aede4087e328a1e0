/*
 * Carries a csrf rule's algorithm constant and the extra hosts accepted as origin.
 */
package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * csrf(synchronized-tokens, ...) or csrf(same-origin, hosts: ["host[:port]", ...])
 */
public interface ArmrHttpCsrfConfiguration {

    ArmrConstant getAlgorithm();

    /**
     * The hosts (strings) always allowed as origin; empty if none.
     */
    ArmrList getHosts();
}
