/*
 * Steps through a java.util.Iterator passed as Object, using the installed singleton; each method
 * casts the argument and calls straight through.
 */
package valvirel.core.access;

import java.util.Iterator;

import valvirel.core.env.KeepClassMember;

/**
 * java.util.Iterator for the traps; in agent mode a plain cast.
 */
public class IteratorAccess extends Access {

    @KeepClassMember
    private static IteratorAccess access;

    public static void install(final IteratorAccess iteratorAccess) {
        checkInstall(access, iteratorAccess);
        access = iteratorAccess;
    }

    public static IteratorAccess get() {
        return access;
    }

    public boolean hasNext(Object iterator) {
        return ((Iterator<?>) iterator).hasNext();
    }

    public Object next(Object iterator) {
        // Throws NoSuchElementException when hasNext is false, as Iterator.next does.
        return ((Iterator<?>) iterator).next();
    }

}
