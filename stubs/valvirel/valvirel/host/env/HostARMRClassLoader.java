// Stand-in for the container VM's loader of the classes compiled from ARMR patch rules. Patches are
// applied by the recompiler, which this build does not hold, so it defines nothing.
package valvirel.host.env;

import java.util.Map;

import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.env.ClassLoaderReference;

public final class HostARMRClassLoader
    extends ARMRClassLoader
{
    public HostARMRClassLoader(ClassLoaderReference parent, Map<String,JavacFileManager.GeneratedClassBuffer> buffer)
    {
    }
}
