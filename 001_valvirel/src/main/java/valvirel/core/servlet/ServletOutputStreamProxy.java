/*
 * The inner Stream is what the application writes to: each write turns bytes into chars and sends
 * them through verify, and pass turns checked chars back into bytes for the original stream.
 * Strings printed whole keep their taint data. Flush reaches only the original stream, while close
 * passes on what is held before closing it.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Verifies a response's ServletOutputStream. Bytes map one to one onto chars (ISO-8859-1), so
 * the markup is lexed and edited without decoding the page. The application needs a
 * ServletOutputStream, so this is the one proxy that names the servlet API.
 */
public final class ServletOutputStreamProxy extends ServletOutputVerifier {

    private final OutputStream target;
    private final ServletOutputStream verifiedOutput;

    public ServletOutputStreamProxy(final String contentType, final Object stream) {
        super(contentType);
        target = (OutputStream) stream;
        verifiedOutput = new Stream();
    }

    @Override
    public Object getVerifiedOutput() {
        return verifiedOutput;
    }

    @Override
    protected void pass(final char[] chars, final int from, final int to) throws IOException {
        final byte[] bytes = new byte[to - from];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, the inverse of the masking in Stream, so a byte
            // that went in comes out unchanged.
            bytes[i] = (byte) chars[from + i];
        }
        target.write(bytes);
    }

    @Override
    protected void flushOutput() throws IOException {
        target.flush();
    }

    @Override
    protected void closeOutput() throws IOException {
        target.close();
    }

    private final class Stream extends ServletOutputStream {
        @Override
        public void write(final int b) throws IOException {
            // Only the low eight bits count, as in OutputStream.write(int), so write(0x1E9) sends
            // 0xE9.
            verify(new char[]{(char) (b & 0xff)}, 0, 1, null);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            final char[] chars = new char[len];
            for (int i = 0; i < len; i++) {
                // The mask stops sign extension, so byte -23 becomes char 0xE9, not 0xFFE9.
                chars[i] = (char) (b[off + i] & 0xff);
            }
            verify(chars, 0, len, null);
        }

        /**
         * Whole strings keep their taint; a char outside ISO-8859-1 fails as in the servlet API.
         */
        @Override
        public void print(final String s) throws IOException {
            final String text = String.valueOf(s);
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) > 0xff) {
                    super.print(text);
                    return;
                }
            }
            // Going through verify(String, ...) rather than the byte path keeps the string's taint
            // data.
            verify(text, 0, text.length());
        }

        @Override
        public void flush() throws IOException {
            // Held chars are not passed on here, only at close.
            flushOutput();
        }

        @Override
        public void close() throws IOException {
            finish();
            closeOutput();
        }

        @Override
        public boolean isReady() {
            // The original stream must be a ServletOutputStream for these calls, since the
            // constructor only casts it to OutputStream.
            return ((ServletOutputStream) target).isReady();
        }

        @Override
        public void setWriteListener(final WriteListener writeListener) {
            ((ServletOutputStream) target).setWriteListener(writeListener);
        }
    }
}
