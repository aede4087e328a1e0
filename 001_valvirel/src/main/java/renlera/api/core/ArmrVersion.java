/*
 * Base for major.minor language versions. Subclasses supply the two numbers, and this class
 * orders, compares, hashes and prints them through one shared comparison.
 */
package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;

/**
 * An ARMR language version, major.minor.
 */
public abstract class ArmrVersion {

    public abstract ArmrInteger getMajor();

    public abstract ArmrInteger getMinor();

    /**
     * TRUE when from &lt;= this &lt; to.
     */
    public ArmrBoolean isWithinRange(ArmrVersion from, ArmrVersion to) {
        // The range is half-open: with from 2.0 and to 3.0, version 2.5 gives TRUE and 3.0 gives
        // FALSE.
        return ArmrBoolean.valueOf(compare(this, from) >= 0 && compare(this, to) < 0);
    }

    public ArmrBoolean greaterOrEqualThan(ArmrVersion version) {
        return ArmrBoolean.valueOf(compare(this, version) >= 0);
    }

    private static int compare(ArmrVersion a, ArmrVersion b) {
        // The major number decides first and the minor number only breaks a tie, so 2.10 comes
        // after 2.9 numerically, not as text.
        int c = Integer.compare(a.getMajor().intValue(), b.getMajor().intValue());
        return c != 0 ? c : Integer.compare(a.getMinor().intValue(), b.getMinor().intValue());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmrVersion && compare(this, (ArmrVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal versions have equal major and minor numbers, so this hash agrees with equals.
        return getMajor().intValue() * 31 + getMinor().intValue();
    }

    @Override
    public String toString() {
        // Prints e.g. 2.3, because ArmrInteger.toString gives plain digits.
        return getMajor() + "." + getMinor();
    }
}
