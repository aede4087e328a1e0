/*
 * Defines a fixed set of version constants, 1.0 to 1.6 and 2.0 to 2.4, and lists them in ascending
 * order. The constructor is private, so no other ArmrVersionImpl exists, and valueOf can only
 * return one of these constants. As a result, an ArmrVersionImpl with given numbers is always the
 * same object.
 */
package renlera.impl.core;

import renlera.api.ArmrInteger;
import renlera.api.core.ArmrVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The language versions this interpreter knows.
 */
public final class ArmrVersionImpl extends ArmrVersion {

    public static final ArmrVersionImpl v1_0 = new ArmrVersionImpl(1, 0);
    public static final ArmrVersionImpl v1_1 = new ArmrVersionImpl(1, 1);
    public static final ArmrVersionImpl v1_2 = new ArmrVersionImpl(1, 2);
    public static final ArmrVersionImpl v1_3 = new ArmrVersionImpl(1, 3);
    public static final ArmrVersionImpl v1_4 = new ArmrVersionImpl(1, 4);
    public static final ArmrVersionImpl v1_5 = new ArmrVersionImpl(1, 5);
    public static final ArmrVersionImpl v1_6 = new ArmrVersionImpl(1, 6);
    public static final ArmrVersionImpl v2_0 = new ArmrVersionImpl(2, 0);
    public static final ArmrVersionImpl v2_1 = new ArmrVersionImpl(2, 1);
    public static final ArmrVersionImpl v2_2 = new ArmrVersionImpl(2, 2);
    public static final ArmrVersionImpl v2_3 = new ArmrVersionImpl(2, 3);
    public static final ArmrVersionImpl v2_4 = new ArmrVersionImpl(2, 4);

    /**
     * Must come after the constants, because static fields initialise in textual order and an
     * earlier list would hold nulls. A new version has to be added both as a constant and here, or
     * valueOf rejects it.
     */
    public static final List<ArmrVersionImpl> AVAILABLE_VERSIONS = Collections.unmodifiableList(Arrays.asList(
            v1_0, v1_1, v1_2, v1_3, v1_4, v1_5, v1_6, v2_0, v2_1, v2_2, v2_3, v2_4));

    private final ArmrInteger major;
    private final ArmrInteger minor;

    private ArmrVersionImpl(int major, int minor) {
        this.major = new ArmrInteger(major);
        this.minor = new ArmrInteger(minor);
    }

    public static ArmrVersionImpl valueOf(int major, int minor) {
        // Linear scan over the list. For example, valueOf(2, 3) returns v2_3, while valueOf(1, 7)
        // matches nothing and throws the unchecked IllegalArgumentException.
        for (ArmrVersionImpl v : AVAILABLE_VERSIONS) {
            if (v.major.intValue() == major && v.minor.intValue() == minor) return v;
        }
        throw new IllegalArgumentException("unknown ARMR language version " + major + "." + minor);
    }

    @Override
    public ArmrInteger getMajor() {
        return major;
    }

    @Override
    public ArmrInteger getMinor() {
        return minor;
    }
}
