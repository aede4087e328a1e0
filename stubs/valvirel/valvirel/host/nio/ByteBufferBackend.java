// Stand-in for the container VM's host view of a guest java.nio.ByteBuffer.
package valvirel.host.nio;

import java.nio.ByteBuffer;

public final class ByteBufferBackend {
  private final ByteBuffer buffer;

  public ByteBufferBackend(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
