/*
 * Coordinates the access singletons. Each subclass keeps one static instance and replaces it only
 * through checkInstall. installAll puts the default instance of every subclass in place once per
 * JVM. The installed flag is read and written only inside the synchronized installAll, so
 * concurrent callers cause just one round of installs.
 */
package valvirel.core.access;

/**
 * Base of the access singletons. Each one reaches a library type only through descriptor strings
 * or plain casts and is installed once, when the environment starts.
 */
public abstract class Access {

    /**
     * This is set only after all the install calls in installAll have returned.
     */
    private static boolean installed;

    /**
     * Refuses to replace an instance that is already installed by another one.
     */
    protected static void checkInstall(final Access current, final Access replacement) {
        // Installing a first instance, or the same instance again, passes. A second, different
        // instance throws IllegalStateException with the installed class's name.
        if (current != null && current != replacement) {
            throw new IllegalStateException(current.getClass().getName() + " is already installed");
        }
    }

    /**
     * The loader that sees the JDK's platform modules, such as java.sql.
     */
    protected static ClassLoader getPlatformLoader() {
        return ClassLoader.getPlatformClassLoader();
    }

    /**
     * Installs every access singleton with its default instance; later calls do nothing.
     */
    public static synchronized void installAll() {
        if (installed) {
            return;
        }
        ServletRequestAccess.install(new ServletRequestAccess());
        ServletResponseAccess.install(new ServletResponseAccess());
        CookieAccess.install(new CookieAccess());
        HttpSessionAccess.install(new HttpSessionAccess());
        FilterAccess.install(new FilterAccess());
        ServletAccess.install(new ServletAccess());
        JspContextAccess.install(new JspContextAccess());
        InputStreamAccess.install(new InputStreamAccess());
        SQLXMLAccess.install(new SQLXMLAccess());
        CollectionsAccess.install(new CollectionsAccess());
        MapAccess.install(new MapAccess());
        IteratorAccess.install(new IteratorAccess());
        MapEntryAccess.install(new MapEntryAccess());
        installed = true;
    }
}
