// Stand-in for the container VM's build information (drlvm.misc.BuildInfo): this is never a debug build.
package drlvm.misc;

public final class BuildInfo {

    private BuildInfo() {
    }

    public static boolean isDebugBuild() {
        return false;
    }
}
