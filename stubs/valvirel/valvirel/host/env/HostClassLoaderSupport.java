// Stand-in for the container VM's host class loader support.
package valvirel.host.env;

import valvirel.core.env.ClassLoaderSupport;

public final class HostClassLoaderSupport
    extends ClassLoaderSupport
{
}
