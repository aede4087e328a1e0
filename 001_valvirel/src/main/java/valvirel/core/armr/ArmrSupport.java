/*
 * Declares which ARMR versions and rule types the agent accepts and helps build internal rule apps
 * and ARMR lists. isSupportedVersion admits versions 2.0 through 2.4, matching the version string
 * and the latest-version constant kept here. registerArmrInfo loads a class by name and calls its
 * static setVersion and setModels by reflection; each caught reflection failure is logged rather
 * than thrown.
 */
package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;

import drlvm.misc.VMLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class ArmrSupport {
    private static final String AGENT_ARMR_INFO_CLASS_NAME = "obnonex.ArmrInfo";

    /**
     * Version 2.4, the highest that isSupportedVersion accepts; internal apps report it, so their
     * rules pass the version check in ArmrRules.addRule.
     */
    public static final ArmrVersion LATEST_SUPPORTED_VERSION = new ArmrVersion() {
        @Override
        public ArmrInteger getMajor() {
            return ArmrInteger.TWO;
        }

        @Override
        public ArmrInteger getMinor() {
            return ArmrInteger.FOUR;
        }
    };

    /**
     * Comma-separated, newest first; it lists the same versions that isSupportedVersion accepts.
     */
    private static final String SUPPORTED_VERSIONS = "2.4,2.3,2.2,2.1,2.0";

    /**
     * Ten types, the same ones ArmrRules.addRuleIfSupported has a case for.
     */
    public static final String[] ALL_SUPPORTED_RULE_TYPES = {
            ArmrRuleType.DNS.toString(), ArmrRuleType.FILESYSTEM.toString(), ArmrRuleType.HTTP.toString(),
            ArmrRuleType.LIBRARY.toString(), ArmrRuleType.MARSHAL.toString(), ArmrRuleType.PATCH.toString(),
            ArmrRuleType.PROCESS.toString(), ArmrRuleType.SANITIZATION.toString(), ArmrRuleType.SOCKET.toString(),
            ArmrRuleType.SQL.toString()};

    public static final String[] PATCH_ONLY_RULE_TYPE = new String[] {ArmrRuleType.PATCH.toString()};

    /**
     * For example, 2.4 passes, while 2.5, 3.0 and 1.9 fail.
     */
    public static final boolean isSupportedVersion(ArmrVersion version) {
        return version.getMajor().equals(ArmrInteger.TWO)
                && version.getMinor().isLessThan(new ArmrInteger(5));
    }

    public static void registerArmrInfo(String[] models) {
        try {
            // A null loader means the bootstrap loader, and false leaves the class uninitialized
            // until a method is invoked.
            Class<?> armrInfo = Class.forName(AGENT_ARMR_INFO_CLASS_NAME, false, null);
            registerArmrVersion(armrInfo, SUPPORTED_VERSIONS);
            registerArmrModels(armrInfo, models);
        } catch (ClassNotFoundException e) {
            logError(e);
        } catch (NoSuchMethodException e) {
            logError(e);
        } catch (SecurityException e) {
            logError(e);
        } catch (IllegalAccessException e) {
            logError(e);
        } catch (IllegalArgumentException e) {
            logError(e);
        } catch (InvocationTargetException e) {
            logError(e);
        }
    }

    /**
     * The app stores nothing, returns null for any saved value and for its rule iterator, and
     * reports app version 1.
     */
    public static ArmrApp makeInternalArmrApp(final String appName) {
        return new ArmrApp() {
            @Override
            public void saveValue(String key, Object value) { }

            @Override
            public Object restoreValue(String key) {
                return null;
            }

            @Override
            public ArmrRuleIterator getRuleIterator() {
                return null;
            }

            @Override
            public ArmrVersion getRequiredVersion() {
                return LATEST_SUPPORTED_VERSION;
            }

            @Override
            public ArmrString getAppName() {
                return new ArmrString(appName);
            }

            @Override
            public ArmrInteger getAppVersion() {
                return ArmrInteger.ONE;
            }
        };
    }

    public static ArmrList listOfStringsToArmrListOfArmrStrings(List<String> strings) {
        // Null and empty input both yield the shared ArmrList.EMPTY; otherwise each string is
        // wrapped in order.
        if (strings == null || strings.size() == 0) {
            return ArmrList.EMPTY;
        }

        ArmrObject[] data = new ArmrObject[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            data[i] = new ArmrString(strings.get(i));
        }

        return new ArmrList(data);
    }

    private static void logError(Exception e) {
        VMLog.error("Failed to register ARMR in class obnonex.ArmrInfo");
        VMLog.errorWithTrace(e);
    }

    private static void registerArmrVersion(Class<?> armrInfo, String versions) throws NoSuchMethodException,
            SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method setVersionMethod = armrInfo.getMethod("setVersion", new Class[] { String.class });
        setVersionMethod.setAccessible(true);
        // Invoked with a null receiver, so setVersion is called as a static method.
        setVersionMethod.invoke(null, new Object[] { versions });
    }

    private static void registerArmrModels(Class<?> armrInfo, String[] models) throws NoSuchMethodException,
            SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method setModelsMethod = armrInfo.getMethod("setModels", new Class[] { String[].class });
        setModelsMethod.setAccessible(true);
        // The array is wrapped in an Object array so that invoke passes it as a single String[]
        // argument instead of spreading its elements.
        setModelsMethod.invoke(null, new Object[] { models });
    }

}
