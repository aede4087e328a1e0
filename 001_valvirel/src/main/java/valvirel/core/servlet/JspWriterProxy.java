/*
 * Wraps a JSP page's writer. The inner Out is the writer handed to the page: every print and
 * println turns its value into text and sends it through the verifier's Input, and checked chars
 * reach the page's original writer through pass. Flush and close follow Input, so held chars are
 * passed on only at close. Clear and clearBuffer drop the held chars, then clear the original's
 * buffer. Buffer size, auto-flush and remaining space come from the original writer.
 */
package valvirel.core.servlet;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Verifies a JSP page's JspWriter. Every print goes through the verifying writer; buffer queries
 * and clears go to the original. The application needs a JspWriter, so this proxy names the JSP
 * API.
 */
public final class JspWriterProxy extends ServletOutputVerifier {

    private final JspWriter target;
    private final JspWriter verifiedOutput;

    public JspWriterProxy(final String contentType, final Object jspWriter) {
        super(contentType);
        // target must be set before Out is built, because Out's constructor reads its buffer size
        // and auto-flush flag.
        target = (JspWriter) jspWriter;
        verifiedOutput = new Out();
    }

    @Override
    public Object getVerifiedOutput() {
        return verifiedOutput;
    }

    @Override
    protected void pass(final char[] chars, final int from, final int to) throws IOException {
        // The verifier gives an end index while JspWriter.write takes a length, so to - from is
        // passed.
        target.write(chars, from, to - from);
    }

    @Override
    protected void flushOutput() throws IOException {
        target.flush();
    }

    @Override
    protected void closeOutput() throws IOException {
        target.close();
    }

    private final class Out extends JspWriter {
        /**
         * Each Out gets its own Input, which writes into this proxy's lexer buffer.
         */
        private final Input input = new Input();

        Out() {
            super(target.getBufferSize(), target.isAutoFlush());
        }

        @Override
        public void write(final char[] chars, final int off, final int len) throws IOException {
            input.write(chars, off, len);
        }

        @Override
        public void write(final String s, final int off, final int len) throws IOException {
            input.write(s, off, len);
        }

        @Override
        public void newLine() throws IOException {
            // Line ends use the platform separator and go through write, so they are verified like
            // any other text.
            write(System.lineSeparator());
        }

        @Override
        public void print(final boolean b) throws IOException {
            write(String.valueOf(b));
        }

        @Override
        public void print(final char c) throws IOException {
            write(String.valueOf(c));
        }

        @Override
        public void print(final int i) throws IOException {
            write(String.valueOf(i));
        }

        @Override
        public void print(final long l) throws IOException {
            write(String.valueOf(l));
        }

        @Override
        public void print(final float f) throws IOException {
            write(String.valueOf(f));
        }

        @Override
        public void print(final double d) throws IOException {
            write(String.valueOf(d));
        }

        @Override
        public void print(final char[] s) throws IOException {
            // Writer.write(char[]) hands the whole array to write(char[], int, int), so these
            // chars are verified too.
            write(s);
        }

        @Override
        public void print(final String s) throws IOException {
            // A null string prints as "null", as the JspWriter print contract requires.
            write(String.valueOf(s));
        }

        @Override
        public void print(final Object obj) throws IOException {
            write(String.valueOf(obj));
        }

        @Override
        public void println() throws IOException {
            newLine();
        }

        @Override
        public void println(final boolean x) throws IOException {
            // Each println prints through the print overloads above and then calls newLine, so
            // both parts are verified.
            print(x);
            newLine();
        }

        @Override
        public void println(final char x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(final int x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(final long x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(final float x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(final double x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(final char[] x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(final String x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(final Object x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void clear() throws IOException {
            // Held chars are dropped first, so text cut off at the end of an earlier write does
            // not reappear after the clear.
            discard();
            target.clear();
        }

        @Override
        public void clearBuffer() throws IOException {
            discard();
            target.clearBuffer();
        }

        @Override
        public void flush() throws IOException {
            // Only the original writer is flushed; chars held for an unfinished construct stay
            // held until more text arrives or the writer is closed.
            input.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing passes on what is held, unless the output was blocked, and then closes the
            // original writer.
            input.close();
        }

        @Override
        public int getRemaining() {
            // Space is reported from the original's buffer, which does not count chars still held
            // here.
            return target.getRemaining();
        }
    }
}
