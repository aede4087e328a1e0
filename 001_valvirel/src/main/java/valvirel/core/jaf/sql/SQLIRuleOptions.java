/*
 * Lists the two options an SQLi rule reads from its configuration, each paired with its lower-case
 * map key.
 */
package valvirel.core.jaf.sql;

/**
 * Keys of an SQLi rule's configuration map. getName() gives the key; keys are matched without
 * regard to case.
 */
public enum SQLIRuleOptions {
    DETECTION_MODE("detectionmode"),
    PERMIT_OPTION("permit");

    private final String name;

    SQLIRuleOptions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
