/*
 * Holds start-up debug modes as static volatile flags, so a flag set on one thread is seen by
 * others.
 */
package valvirel.core.config;

/**
 * Debug modes chosen at start-up.
 */
public final class DebugOptions {

    private static volatile boolean hostUnitTestsRunAndExitMode;

    private DebugOptions() {
    }

    /**
     * Marks that the host runs its unit tests and then exits instead of launching the guest.
     */
    public static void setHostUnitTestsRunAndExitMode() {
        hostUnitTestsRunAndExitMode = true;
    }
}
