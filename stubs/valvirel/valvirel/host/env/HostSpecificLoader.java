// Stand-in for the container VM's host-specific loading at boot; the host JDK needs none here.
package valvirel.host.env;

public final class HostSpecificLoader
{
    public static void bootup()
    {
    }

    private HostSpecificLoader()
    {
    }
}
