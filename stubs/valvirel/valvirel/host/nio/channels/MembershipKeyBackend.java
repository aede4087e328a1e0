// Stand-in for the container VM's host side of a guest MembershipKey.
package valvirel.host.nio.channels;

import java.nio.channels.MembershipKey;

public final class MembershipKeyBackend {
  public MembershipKeyBackend(MembershipKey key, DatagramChannelBackend channel) {
  }
}
