/*
 * Stands between the application and a response writer so that text is verified before it reaches
 * that writer. The application gets verifiedOutput, whose inner writer is the verifier's Input;
 * accepted text goes on to target through pass, while flush and close go straight to target.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Verifies a response's PrintWriter. PrintWriter writes everything, line ends included, to its
 * inner writer, which here is the verifying one.
 */
public final class ServletPrintWriterProxy extends ServletOutputVerifier {

    private final Writer target;
    private final PrintWriter verifiedOutput;

    public ServletPrintWriterProxy(final String contentType, final Object writer) {
        super(contentType);
        // writer must be a Writer, or the cast throws ClassCastException.
        target = (Writer) writer;
        // A subclass, so that its name marks it as ours and it is not wrapped again.
        verifiedOutput = new PrintWriter(new Input()) {
        };
    }

    @Override
    public Object getVerifiedOutput() {
        return verifiedOutput;
    }

    @Override
    protected void pass(final char[] chars, final int from, final int to) throws IOException {
        // from and to bound a half-open range, so to - from characters are written; e.g. from 2
        // and to 5 write three.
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
}
