/*
 * Minimal forward iterator over an app's rules, with no remove operation.
 */
package renlera.api.core;

public interface ArmrRuleIterator {

    boolean hasNext();

    ArmrRule next();
}
