/*
 * Wraps a fixed-size list over the given values and hands size, lookup, membership, equality,
 * hashing and printing on to it.
 */
package renlera.api;

import java.util.Arrays;
import java.util.List;

/**
 * An immutable list of values. Two lists are equal when their elements are equal in order.
 */
public final class ArmrList implements ArmrObject {

    public static final ArmrList EMPTY = new ArmrList();

    private final List<ArmrObject> objects;

    public ArmrList(ArmrObject... objects) {
        // Arrays.asList backs the list with the varargs array, so its size is fixed; with no
        // arguments the list is empty, as EMPTY is.
        this.objects = Arrays.asList(objects);
    }

    public int size() {
        return objects.size();
    }

    public ArmrObject getArmrObject(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size()-1.
        return objects.get(index);
    }

    public Iterable<ArmrObject> getArmrObjects() {
        return objects;
    }

    public boolean contains(ArmrObject object) {
        // Matches by the elements' equals, so a constant and a string of the same text do not
        // match.
        return objects.contains(object);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmrList && objects.equals(((ArmrList) o).objects);
    }

    @Override
    public int hashCode() {
        return objects.hashCode();
    }

    @Override
    public String toString() {
        return objects.toString();
    }
}
