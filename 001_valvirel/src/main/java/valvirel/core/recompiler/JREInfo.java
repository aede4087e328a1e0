/*
 * Describes Java runtimes as two bit masks, one of spec versions and one of JVM vendors. From a
 * mask holding exactly one version, the constructor also derives the spec version string and the
 * class-file major version. getHostInfo reads the java.vm.name and java.specification.version
 * properties, maps them to a single version and vendor constant, caches it, and throws when there
 * is no match. isCompatible requires the version masks to overlap. It then also needs either a
 * shared vendor bit or a pairing of Oracle with IBM or with OpenJDK. The isJavaN checks test the
 * whole version mask for equality, and every Plus and Minus range check is built on them.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;

/**
 * Each constant pairs a version mask with a vendor mask. The multi-version and multi-vendor
 * entries describe requirements to match against, while the single-version, single-vendor entries
 * are what getHostInfo can return.
 */
@Inaccessible
public enum JREInfo {
    // 0xFFFF: every Java version from 4 to 19
    ANY           (0xFFFF,            Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM | Constants.JROCKIT_JVM),
    /**
     * ANY_4 to ANY_19 hold one version bit each, so they get a real spec version and major class
     * version, and they accept any vendor listed.
     */
    ANY_4         (Constants.JAVA_4,  Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM | Constants.JROCKIT_JVM),
    ANY_5         (Constants.JAVA_5,  Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM | Constants.JROCKIT_JVM),
    ANY_6         (Constants.JAVA_6,  Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM | Constants.JROCKIT_JVM),
    /**
     * From Java 7 on, the JRockit vendor bit is left out, so isJRockit is false for these entries.
     */
    ANY_7         (Constants.JAVA_7,  Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_8         (Constants.JAVA_8,  Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_9         (Constants.JAVA_9,  Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_10        (Constants.JAVA_10, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_11        (Constants.JAVA_11, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_12        (Constants.JAVA_12, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_13        (Constants.JAVA_13, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_14        (Constants.JAVA_14, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_15        (Constants.JAVA_15, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_16        (Constants.JAVA_16, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_17        (Constants.JAVA_17, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_18        (Constants.JAVA_18, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    ANY_19        (Constants.JAVA_19, Constants.ORACLE_JVM | Constants.IBM_JVM | Constants.OPENJDK_JVM),
    /**
     * These three hold all sixteen version bits, so their spec version is "unknown" and their
     * major class version is 0.
     */
    ANY_ORACLE    (0xFFFF,            Constants.ORACLE_JVM),
    ANY_IBM       (0xFFFF,            Constants.IBM_JVM),
    ANY_OPENJDK   (0xFFFF,            Constants.OPENJDK_JVM),
    /**
     * The mask is JAVA_4 | JAVA_5 | JAVA_6 = 0b111, which equals no single version constant, so
     * the constructor gives this entry "unknown" and 0.
     */
    ANY_JROCKIT   (Constants.JAVA_4 | Constants.JAVA_5 | Constants.JAVA_6, Constants.JROCKIT_JVM),
    JROCKIT_4     (Constants.JAVA_4,  Constants.JROCKIT_JVM),
    JROCKIT_5     (Constants.JAVA_5,  Constants.JROCKIT_JVM),
    JROCKIT_6     (Constants.JAVA_6,  Constants.JROCKIT_JVM),
    
    ORACLE_4      (Constants.JAVA_4,  Constants.ORACLE_JVM),
    ORACLE_5      (Constants.JAVA_5,  Constants.ORACLE_JVM),
    ORACLE_6      (Constants.JAVA_6,  Constants.ORACLE_JVM),
    ORACLE_7      (Constants.JAVA_7,  Constants.ORACLE_JVM),
    ORACLE_8      (Constants.JAVA_8,  Constants.ORACLE_JVM),
    ORACLE_9      (Constants.JAVA_9,  Constants.ORACLE_JVM),
    ORACLE_10     (Constants.JAVA_10, Constants.ORACLE_JVM),
    ORACLE_11     (Constants.JAVA_11, Constants.ORACLE_JVM),
    ORACLE_12     (Constants.JAVA_12, Constants.ORACLE_JVM),
    ORACLE_13     (Constants.JAVA_13, Constants.ORACLE_JVM),
    ORACLE_14     (Constants.JAVA_14, Constants.ORACLE_JVM),
    ORACLE_15     (Constants.JAVA_15, Constants.ORACLE_JVM),
    ORACLE_16     (Constants.JAVA_16, Constants.ORACLE_JVM),
    ORACLE_17     (Constants.JAVA_17, Constants.ORACLE_JVM),
    ORACLE_18     (Constants.JAVA_18, Constants.ORACLE_JVM),
    ORACLE_19     (Constants.JAVA_19, Constants.ORACLE_JVM),
    
    IBM_4         (Constants.JAVA_4,  Constants.IBM_JVM),
    IBM_5         (Constants.JAVA_5,  Constants.IBM_JVM),
    IBM_6         (Constants.JAVA_6,  Constants.IBM_JVM),
    IBM_7         (Constants.JAVA_7,  Constants.IBM_JVM),
    IBM_8         (Constants.JAVA_8,  Constants.IBM_JVM),
    IBM_9         (Constants.JAVA_9,  Constants.IBM_JVM),
    IBM_10        (Constants.JAVA_10, Constants.IBM_JVM),
    IBM_11        (Constants.JAVA_11, Constants.IBM_JVM),
    IBM_12        (Constants.JAVA_12, Constants.IBM_JVM),
    IBM_13        (Constants.JAVA_13, Constants.IBM_JVM),
    IBM_14        (Constants.JAVA_14, Constants.IBM_JVM),
    IBM_15        (Constants.JAVA_15, Constants.IBM_JVM),
    IBM_16        (Constants.JAVA_16, Constants.IBM_JVM),
    IBM_17        (Constants.JAVA_17, Constants.IBM_JVM),
    IBM_18        (Constants.JAVA_18, Constants.IBM_JVM),
    IBM_19        (Constants.JAVA_19, Constants.IBM_JVM),
    
    /**
     * OpenJDK entries start at Java 6. getHostInfo likewise maps OpenJDK only for versions 6 to
     * 19.
     */
    OPENJDK_6     (Constants.JAVA_6,  Constants.OPENJDK_JVM),
    OPENJDK_7     (Constants.JAVA_7,  Constants.OPENJDK_JVM),
    OPENJDK_8     (Constants.JAVA_8,  Constants.OPENJDK_JVM),
    OPENJDK_9     (Constants.JAVA_9,  Constants.OPENJDK_JVM),
    OPENJDK_10    (Constants.JAVA_10, Constants.OPENJDK_JVM),
    OPENJDK_11    (Constants.JAVA_11, Constants.OPENJDK_JVM),
    OPENJDK_12    (Constants.JAVA_12, Constants.OPENJDK_JVM),
    OPENJDK_13    (Constants.JAVA_13, Constants.OPENJDK_JVM),
    OPENJDK_14    (Constants.JAVA_14, Constants.OPENJDK_JVM),
    OPENJDK_15    (Constants.JAVA_15, Constants.OPENJDK_JVM),
    OPENJDK_16    (Constants.JAVA_16, Constants.OPENJDK_JVM),
    OPENJDK_17    (Constants.JAVA_17, Constants.OPENJDK_JVM),
    OPENJDK_18    (Constants.JAVA_18, Constants.OPENJDK_JVM),
    OPENJDK_19    (Constants.JAVA_19, Constants.OPENJDK_JVM);
    
    /**
     * The text form of the version, e.g. "1.8" or "11", or "unknown" when the version mask holds
     * more than one bit.
     */
    private final String specVersion;
    /**
     * Bit set of Constants.JAVA_n values.
     */
    private final int compatibleVersions;
    /**
     * Bit set of Constants vendor values such as ORACLE_JVM.
     */
    private final int compatibleJVMs;
    /**
     * The class-file major version, which is 44 plus the Java number (48 for Java 4 up to 63 for
     * Java 19), or 0 when no single version matches.
     */
    private final int majorClassVersion;

    /**
     * Versions use bits 0 to 15 (JAVA_4 is bit 0, JAVA_19 is bit 15), and vendors use bits 16 to
     * 19. A version added after 19 would need bit 16, which lies outside the 0xFFFF used by the
     * ANY entries.
     */
    static final class Constants {

        static final int JAVA_4 = 0B1;
        static final int JAVA_5 = 0B10;
        static final int JAVA_6 = 0B100;
        static final int JAVA_7 = 0B1000;
        static final int JAVA_8 = 0B10000;
        static final int JAVA_9 = 0B100000;
        static final int JAVA_10 = 0B1000000;
        static final int JAVA_11 = 0B10000000;
        static final int JAVA_12 = 0B100000000;
        static final int JAVA_13 = 0B1000000000;
        static final int JAVA_14 = 0B10000000000;
        static final int JAVA_15 = 0B100000000000;
        static final int JAVA_16 = 0B1000000000000;
        static final int JAVA_17 = 0B10000000000000;
        static final int JAVA_18 = 0B100000000000000;
        static final int JAVA_19 = 0B1000000000000000;

        static final int ORACLE_JVM = 0B10000000000000000;
        static final int IBM_JVM = 0B100000000000000000;
        static final int OPENJDK_JVM = 0B1000000000000000000;
        static final int JROCKIT_JVM = 0B10000000000000000000;
    }

    /**
     * Both masks must be stored before the chain below, because each isJavaN reads
     * compatibleVersions; read earlier, it would still be 0 and every constant would become
     * "unknown". Example: ORACLE_8 has 0b10000, isJava8 is the first test to match, so the result
     * is "1.8" and 52.
     */
    JREInfo(int versions, int vendors) {
        compatibleVersions = versions;
        compatibleJVMs = vendors;
        if (isJava4()) {
            specVersion = "1.4";
            majorClassVersion  = 48;
        } else if (isJava5()) {
            specVersion = "1.5";
            majorClassVersion = 49;
        } else if (isJava6()) {
            specVersion = "1.6";
            majorClassVersion = 50;
        } else if (isJava7()) {
            specVersion = "1.7";
            majorClassVersion = 51;
        } else if (isJava8()) {
            specVersion = "1.8";
            majorClassVersion = 52;
        } else if (isJava9()) {
            // From 9 on, the spec version has no "1." prefix, matching how
            // java.specification.version is written for these releases.
            specVersion = "9";
            majorClassVersion = 53;
        } else if (isJava10()) {
            specVersion = "10";
            majorClassVersion = 54;
        } else if (isJava11()) {
            specVersion = "11";
            majorClassVersion = 55;
        } else if (isJava12()) {
            specVersion = "12";
            majorClassVersion = 56;
        } else if (isJava13()) {
            specVersion = "13";
            majorClassVersion = 57;
        } else if (isJava14()) {
            specVersion = "14";
            majorClassVersion = 58;
        } else if (isJava15()) {
            specVersion = "15";
            majorClassVersion = 59;
        } else if (isJava16()) {
            specVersion = "16";
            majorClassVersion = 60;
        } else if (isJava17()) {
            specVersion = "17";
            majorClassVersion = 61;
        } else if (isJava18()) {
            specVersion = "18";
            majorClassVersion = 62;
        } else if (isJava19()) {
            specVersion = "19";
            majorClassVersion = 63;
        } else {
            specVersion = "unknown";
            majorClassVersion = 0;
        }
    }

    /**
     * Returns 0 for constants that span several versions, such as ANY or ANY_JROCKIT.
     */
    public int getMajorClassVersion() {
        return majorClassVersion;
    }

    /**
     * True when the two version masks share at least one bit; this is set overlap, not ordering.
     * Example: ANY & ORACLE_11 gives 0xFFFF & 0b10000000 != 0, so true, but ORACLE_8 against
     * ORACLE_11 gives 0, so false.
     */
    public boolean isVersionCompatible(JREInfo that) {
        return (this.compatibleVersions & that.compatibleVersions) != 0;
    }

    /**
     * The argument must be a constant name such as "ORACLE_8", not a spec version such as "1.8";
     * Enum.valueOf throws IllegalArgumentException for an unknown name.
     */
    public boolean isCompatible(String that) {
        return isCompatible(JREInfo.valueOf(that));
    }

    /**
     * After the version check, a shared vendor bit is enough; otherwise IBM–Oracle and
     * OpenJDK–Oracle pairs are accepted in either direction. Example: IBM_8 against OPENJDK_8
     * shares no vendor bit and neither side is Oracle, so false; JROCKIT_6 against ORACLE_6 is
     * also false.
     */
    public boolean isCompatible(JREInfo that) {
        if (isVersionCompatible(that)) {
            if ((this.compatibleJVMs & that.compatibleJVMs) != 0) {
                return true;
            }
            if ((isIBM()         || that.isIBM())        &&
                (isOracle()      || that.isOracle())) {
                return true;
            }
            if ((isOpenJDK()     || that.isOpenJDK())    &&
                (isOracle()      || that.isOracle())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Gives "unknown" for constants whose version mask holds more than one bit.
     */
    public String getSpecVersion() {
        return specVersion;
    }

    /**
     * An exact equality test, so a constant with several version bits (ANY, ANY_ORACLE,
     * ANY_JROCKIT) answers false for every isJavaN.
     */
    public boolean isJava4() {
        return compatibleVersions == Constants.JAVA_4;
    }

    public boolean isJava5() {
        return compatibleVersions == Constants.JAVA_5;
    }

    public boolean isJava6() {
        return compatibleVersions == Constants.JAVA_6;
    }

    public boolean isJava7() {
        return compatibleVersions == Constants.JAVA_7;
    }

    public boolean isJava8() {
        return compatibleVersions == Constants.JAVA_8;
    }

    public boolean isJava9() {
        return compatibleVersions == Constants.JAVA_9;
    }

    public boolean isJava10() {
        return compatibleVersions == Constants.JAVA_10;
    }

    public boolean isJava11() {
        return compatibleVersions == Constants.JAVA_11;
    }

    public boolean isJava12() {
        return compatibleVersions == Constants.JAVA_12;
    }

    public boolean isJava13() {
        return compatibleVersions == Constants.JAVA_13;
    }

    public boolean isJava14() {
        return compatibleVersions == Constants.JAVA_14;
    }

    public boolean isJava15() {
        return compatibleVersions == Constants.JAVA_15;
    }

    public boolean isJava16() {
        return compatibleVersions == Constants.JAVA_16;
    }
    public boolean isJava17() {
        return compatibleVersions == Constants.JAVA_17;
    }

    public boolean isJava18() {
        return compatibleVersions == Constants.JAVA_18;
    }

    public boolean isJava19() {
        return compatibleVersions == Constants.JAVA_19;
    }



    /**
     * Each Plus check is its own version test or the next Plus, ending at isJava19Plus. Example:
     * for ORACLE_11, isJava8Plus tries 8, 9, 10 and then 11, and returns true. Since the chain
     * rests on exact tests, multi-version constants answer false here too.
     */
    public boolean isJava4Plus() {
        return isJava4() || isJava5Plus();
    }

    /**
     * Java 4 is the lowest version known here, so this range holds only 4 itself.
     */
    public boolean isJava4Minus() {
        return isJava4();
    }

    @KeepClassMember
    public boolean isJava5Plus() {
        return isJava5() || isJava6Plus();
    }

    /**
     * Each Minus check is its own version test or the next lower Minus, ending at isJava4Minus.
     * Example: for IBM_6, isJava8Minus fails on 8 and 7, then matches 6.
     */
    public boolean isJava5Minus() {
        return isJava5() || isJava4Minus();
    }

    public boolean isJava6Plus() {
        return isJava6() || isJava7Plus();
    }

    public boolean isJava6Minus() {
        return isJava6() || isJava5Minus();
    }

    public boolean isJava7Plus() {
        return isJava7() || isJava8Plus();
    }

    public boolean isJava7Minus() {
        return isJava7() || isJava6Minus();
    }

    public boolean isJava8Plus() {
        return isJava8() || isJava9Plus();
    }

    public boolean isJava8Minus() {
        return isJava8() || isJava7Minus();
    }

    public boolean isJava9Plus() {
        return isJava9() || isJava10Plus();
    }

    public boolean isJava9Minus() {
        return isJava9() || isJava8Minus();
    }

    public boolean isJava10Plus() {
        return isJava10() || isJava11Plus();
    }

    public boolean isJava10Minus() {
        return isJava10() || isJava9Minus();
    }

    public boolean isJava11Plus() {
        return isJava11() || isJava12Plus();
    }

    public boolean isJava11Minus() {
        return isJava11() || isJava10Minus();
    }

    public boolean isJava12Plus() {
        return isJava12() || isJava13Plus();
    }

    public boolean isJava12Minus() {
        return isJava12() || isJava11Minus();
    }

    public boolean isJava13Plus() {
        return isJava13() || isJava14Plus();
    }

    public boolean isJava13Minus() {
        return isJava13() || isJava12Minus();
    }

    public boolean isJava14Plus() {
        return isJava14() || isJava15Plus();
    }

    public boolean isJava14Minus() {
        return isJava14() || isJava13Minus();
    }

    public boolean isJava15Plus() {
        return isJava15() || isJava16Plus();
    }

    public boolean isJava15Minus() {
        return isJava15() || isJava14Minus();
    }

    public boolean isJava16Plus() {
        return isJava16() || isJava17Plus();
    }

    public boolean isJava16Minus() {
        return isJava16() || isJava15Minus();
    }

    public boolean isJava17Plus() {
        return isJava17() || isJava18Plus();
    }

    public boolean isJava17Minus() {
        return isJava17() || isJava16Minus();
    }

    public boolean isJava18Plus() {
        return isJava18() || isJava19Plus();
    }

    public boolean isJava18Minus() {
        return isJava18() || isJava17Minus();
    }

    /**
     * Java 19 is the highest version known here, so this range holds only 19 itself.
     */
    public boolean isJava19Plus() {
        return isJava19();
    }

    /**
     * Every single-version constant answers true here, while multi-version constants answer false.
     */
    public boolean isJava19Minus() {
        return isJava19() || isJava18Minus();
    }


    
    /**
     * The vendor tests are bit tests rather than equality tests, so ANY answers true for Oracle,
     * IBM, OpenJDK and JRockit at once.
     */
    public boolean isOracle() {
        return (compatibleJVMs & Constants.ORACLE_JVM) != 0;
    }

    public boolean isIBM() {
        return (compatibleJVMs & Constants.IBM_JVM) != 0;
    }
    
    public boolean isOpenJDK() {
        return (compatibleJVMs & Constants.OPENJDK_JVM) != 0;
    }
    
    public boolean isJRockit() {
        return (compatibleJVMs & Constants.JROCKIT_JVM) != 0;
    }
    
    /**
     * Set by the first successful getHostInfo call and returned by every later call; it stays null
     * if detection fails.
     */
    private static JREInfo hostInfo;
    
    /**
     * The vendor is found by substring in the order JRockit, HotSpot, IBM J9, OpenJDK, so a name
     * containing both "HotSpot" and "OpenJDK" maps to an ORACLE_ entry. The version then picks the
     * exact constant, e.g. "OpenJDK" with 17 gives OPENJDK_17.
     */
    public static JREInfo getHostInfo() {
        if (hostInfo == null) {
            int versionNumber = getJvmVersion();
            String vmName = System.getProperty("java.vm.name", "<unknown>");
            // JRockit is mapped only for versions 4 to 6, HotSpot and J9 for 5 to 19, and OpenJDK
            // for 6 to 19; any other version leaves hostInfo null.
            if (vmName.contains("JRockit")) {
                if (versionNumber == 4) {
                    hostInfo = JREInfo.JROCKIT_4;
                } else if (versionNumber == 5) {
                    hostInfo = JREInfo.JROCKIT_5;
                } else if (versionNumber == 6) {
                    hostInfo = JREInfo.JROCKIT_6;
                }
            } else if (vmName.contains("HotSpot")) {
                if (versionNumber == 5) {
                    hostInfo = JREInfo.ORACLE_5;
                } else if (versionNumber == 6) {
                    hostInfo = JREInfo.ORACLE_6;
                } else if (versionNumber == 7) {
                    hostInfo = JREInfo.ORACLE_7;
                } else if (versionNumber == 8) {
                    hostInfo = JREInfo.ORACLE_8;
                } else if (versionNumber == 9) {
                    hostInfo = JREInfo.ORACLE_9;
                } else if (versionNumber == 10) {
                    hostInfo = JREInfo.ORACLE_10;
                }  else if (versionNumber == 11) {
                    hostInfo = JREInfo.ORACLE_11;
                }  else if (versionNumber == 12) {
                    hostInfo = JREInfo.ORACLE_12;
                }  else if (versionNumber == 13) {
                    hostInfo = JREInfo.ORACLE_13;
                }  else if (versionNumber == 14) {
                    hostInfo = JREInfo.ORACLE_14;
                }  else if (versionNumber == 15) {
                    hostInfo = JREInfo.ORACLE_15;
                }  else if (versionNumber == 16) {
                    hostInfo = JREInfo.ORACLE_16;
                }  else if (versionNumber == 17) {
                    hostInfo = JREInfo.ORACLE_17;
                }  else if (versionNumber == 18) {
                    hostInfo = JREInfo.ORACLE_18;
                }  else if (versionNumber == 19) {
                    hostInfo = JREInfo.ORACLE_19;
                }
            } else if (vmName.contains("IBM J9")) {
                if (versionNumber == 5) {
                    hostInfo = JREInfo.IBM_5;
                } else if (versionNumber == 6) {
                    hostInfo = JREInfo.IBM_6;
                } else if (versionNumber == 7) {
                    hostInfo = JREInfo.IBM_7;
                } else if (versionNumber == 8) {
                    hostInfo = JREInfo.IBM_8;
                } else if (versionNumber == 9) {
                    hostInfo = JREInfo.IBM_9;
                } else if (versionNumber == 10) {
                    hostInfo = JREInfo.IBM_10;
                }  else if (versionNumber == 11) {
                    hostInfo = JREInfo.IBM_11;
                }  else if (versionNumber == 12) {
                    hostInfo = JREInfo.IBM_12;
                }  else if (versionNumber == 13) {
                    hostInfo = JREInfo.IBM_13;
                }  else if (versionNumber == 14) {
                    hostInfo = JREInfo.IBM_14;
                }  else if (versionNumber == 15) {
                    hostInfo = JREInfo.IBM_15;
                }  else if (versionNumber == 16) {
                    hostInfo = JREInfo.IBM_16;
                }  else if (versionNumber == 17) {
                    hostInfo = JREInfo.IBM_17;
                }  else if (versionNumber == 18) {
                    hostInfo = JREInfo.IBM_18;
                }  else if (versionNumber == 19) {
                    hostInfo = JREInfo.IBM_19;
                }
            } else if (vmName.contains("OpenJDK")) {
                if (versionNumber == 6) {
                    hostInfo = JREInfo.OPENJDK_6;
                } else if (versionNumber == 7) {
                    hostInfo = JREInfo.OPENJDK_7;
                } else if (versionNumber == 8) {
                    hostInfo = JREInfo.OPENJDK_8;
                } else if (versionNumber == 9) {
                    hostInfo = JREInfo.OPENJDK_9;
                } else if (versionNumber == 10) {
                    hostInfo = JREInfo.OPENJDK_10;
                }  else if (versionNumber == 11) {
                    hostInfo = JREInfo.OPENJDK_11;
                }  else if (versionNumber == 12) {
                    hostInfo = JREInfo.OPENJDK_12;
                }  else if (versionNumber == 13) {
                    hostInfo = JREInfo.OPENJDK_13;
                }  else if (versionNumber == 14) {
                    hostInfo = JREInfo.OPENJDK_14;
                }  else if (versionNumber == 15) {
                    hostInfo = JREInfo.OPENJDK_15;
                }  else if (versionNumber == 16) {
                    hostInfo = JREInfo.OPENJDK_16;
                }  else if (versionNumber == 17) {
                    hostInfo = JREInfo.OPENJDK_17;
                }  else if (versionNumber == 18) {
                    hostInfo = JREInfo.OPENJDK_18;
                }  else if (versionNumber == 19) {
                    hostInfo = JREInfo.OPENJDK_19;
                }
            }
            // The cache stays null when the vendor name or the version is unmatched, including a
            // version of -1. The self-test hook gets the message first, then the exception is
            // thrown, and since nothing is cached every later call repeats detection and throws
            // again.
            if (hostInfo == null) {
                BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Unknown JVM '" + vmName + "'");
                throw new UnsupportedOperationException("Unknown JVM '" + vmName + "'");
            }
        }
        return hostInfo;
    }
    
    /**
     * Maps java.specification.version to a plain number, accepting both "1.9" and "9" as 9. Any
     * other text, such as "20" or the "<unknown>" default for a missing property, reports to the
     * self-test hook and returns -1.
     */
    private static int getJvmVersion() {
        String version = System.getProperty("java.specification.version", "<unknown>");
        if (version.equals("1.5")) {
            return 5;
        }
        if (version.equals("1.6")) {
            return 6;
        }
        if (version.equals("1.7")) {
            return 7;
        }
        if (version.equals("1.8")) {
            return 8;
        }
        if (version.equals("1.9") || version.equals("9")) {
            return 9;
        }
        if (version.equals("10")) {
            return 10;
        }
        if (version.equals("11")) {
            return 11;
        }
        if (version.equals("12")) {
            return 12;
        }
        if (version.equals("13")) {
            return 13;
        }
        if (version.equals("14")) {
            return 14;
        }
        if (version.equals("15")) {
            return 15;
        }
        if (version.equals("16")) {
            return 16;
        }
        if (version.equals("17")) {
            return 17;
        }
        if (version.equals("18")) {
            return 18;
        }
        if (version.equals("19")) {
            return 19;
        }
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Unknown JVM version '" + version + "'");
        return -1;
    }

    /**
     * Goes through getHostInfo, so it throws the same UnsupportedOperationException on an
     * unrecognized JVM. Examples: HotSpot 8 gives "1.8", OpenJDK 17 gives "17".
     */
    public static String getJVMSpecVersion() {
        return JREInfo.getHostInfo().getSpecVersion();
    }
}
