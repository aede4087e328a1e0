// Stand-in for the container VM's host native agent support.
package valvirel.host.env;

import valvirel.core.env.NativeAgentSupport;

public final class HostNativeAgentSupport
    extends NativeAgentSupport
{
}
