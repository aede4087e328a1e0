// Stand-in for the container VM's host side of a guest AsynchronousChannelGroup; null is the
// default group.
package valvirel.host.nio.channels;

import java.nio.channels.AsynchronousChannelGroup;

public final class AsynchronousChannelGroupBackend {
  private final AsynchronousChannelGroup group;

  public AsynchronousChannelGroupBackend(AsynchronousChannelGroup group) {
    this.group = group;
  }

  public AsynchronousChannelGroup getChannelGroup() {
    return group;
  }
}
