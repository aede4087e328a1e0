/*
 * Exposes an app's rules through a forward iterator, its name and versions, and a string-keyed
 * store where values can be saved and read back.
 */
package renlera.api.core;

import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * One ARMR app: its name, the language version it requires and its rules.
 */
public interface ArmrApp {

    void saveValue(String key, Object value);

    Object restoreValue(String key);

    ArmrRuleIterator getRuleIterator();

    ArmrVersion getRequiredVersion();

    ArmrString getAppName();

    ArmrInteger getAppVersion();
}
