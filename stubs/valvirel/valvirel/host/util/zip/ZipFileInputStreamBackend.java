// Stand-in for the container VM's guest view of a zip entry's input stream.
package valvirel.host.util.zip;

import java.io.IOException;
import java.io.InputStream;

public final class ZipFileInputStreamBackend {
  private final InputStream in;

  private ZipFileInputStreamBackend(InputStream in) {
    this.in = in;
  }

  public static ZipFileInputStreamBackend newBackend(InputStream in) {
    return new ZipFileInputStreamBackend(in);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  public void close() throws IOException {
    in.close();
  }
}
