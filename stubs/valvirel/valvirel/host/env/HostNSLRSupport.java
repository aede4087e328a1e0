// Stand-in for the container VM's host class name relocation support.
package valvirel.host.env;

import valvirel.core.env.NSLRSupport;

public final class HostNSLRSupport
    extends NSLRSupport
{
}
