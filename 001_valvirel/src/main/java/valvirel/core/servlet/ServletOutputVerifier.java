/*
 * Subclasses supply pass, flushOutput and closeOutput for one kind of output and expose a wrapper
 * whose writes call verify, discard and finish. The constructor sets up the lexer once, from the
 * XSS rule of the request URI and the CSRF injector of the request's session, so a verifier must
 * be built while its request is current. Each verify appends to one buffer, lexes it, passes on
 * the verified prefix and keeps the rest.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlDocumentLexer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;

/**
 * Stands between the application and a response's output: what the application writes is lexed
 * as HTML, with the XSS and CSRF consumers of the current request, and passed on once verified.
 * A construct cut at the end of a write is held until more comes. Once a consumer blocks, the
 * output stops before the offending markup.
 */
public abstract class ServletOutputVerifier {

    private final HtmlDocumentLexer lexer = new HtmlDocumentLexer();
    private final DataWrapper data = new DataWrapper(1024);
    /**
     * Once true it stays true: later writes are ignored and finish passes nothing more.
     */
    private boolean blocked;

    protected ServletOutputVerifier(final String contentType) {
        final XSSHTMLRule xssRule = XssBackend.getXSSRuleForURIorDefault(ServletServiceEvent.getCurrentHttpRequestURI());
        if (xssRule != null) {
            // Safe injection checks tags with the rule's XssTokenVerifier; otherwise the plain tag
            // verifier is used. With no rule, no tag verifier is registered.
            if (xssRule.isSafeInjectionEnabled()) {
                lexer.registerSafeTagVerifier(new XssTokenVerifier(xssRule));
            } else {
                lexer.registerTagVerifier();
            }
        }
        // Tokens go into HTML only; an unset content type counts as HTML.
        if (CsrfStpBackend.isRuleEnabled()
                && (contentType == null || contentType.trim().regionMatches(true, 0, "text/html", 0, 9)
                    || contentType.trim().isEmpty())) {
            // The injector is null when the request's session was never bound, and then no tokens
            // are injected. The content type test is a case-insensitive prefix, so "Text/HTML;
            // charset=UTF-8" qualifies and "application/json" does not.
            final CSRFInjector injector = CsrfStpHandle.newCSRFInjector(new CsrfStpBackend());
            if (injector != null) {
                lexer.registerCsrfInjector(injector);
            }
        }
    }

    /**
     * The writer or stream the application gets instead of the original one.
     */
    public abstract Object getVerifiedOutput();

    /**
     * Writes verified chars [from, to) to the original output.
     */
    protected abstract void pass(char[] chars, int from, int to) throws IOException;

    protected abstract void flushOutput() throws IOException;

    protected abstract void closeOutput() throws IOException;

    /**
     * Lexes len chars from chars[from]; taint holds the taint data of chars[from] onwards, or null.
     */
    protected final synchronized void verify(final char[] chars, final int from, final int len,
                                             final TaintData[] taint) throws IOException {
        // Empty writes do nothing, and after a block all input is dropped.
        if (blocked || len <= 0) {
            return;
        }
        data.append(chars, from, len, taint);
        final Result result = lexer.lex(data);
        // INCOMPLETE is not a block: it means the buffer ends inside a construct, which stays
        // held.
        blocked = !result.pass && result != Result.INCOMPLETE;
        // Only chars before data.offset, the part already lexed, go out. This also runs on a
        // block, so the text before the offending markup is still written.
        pass(data.getBuffer(), 0, data.offset);
        if (blocked) {
            // On a block, the rest of the buffer is marked consumed so that compact drops it.
            data.offset = data.end;
        }
        data.compact();
    }

    protected final void verify(final String s, final int off, final int len) throws IOException {
        // The taint data is cut to the same range when off is positive, so taint index 0 lines up
        // with chars[0].
        final char[] chars = new char[len];
        s.getChars(off, off + len, chars, 0);
        TaintData[] taint = TaintBackend.getTaintData(s);
        if (taint != null && off > 0) {
            taint = Arrays.copyOfRange(taint, off, off + len);
        }
        verify(chars, 0, len, taint);
    }

    /**
     * Drops what is held, as when a JSP buffer is cleared.
     */
    protected final synchronized void discard() {
        // Marking everything as consumed and then compacting empties the buffer without passing
        // anything on.
        data.offset = data.end;
        data.compact();
    }

    /**
     * Passes on what is still held, at the end of the output.
     */
    protected final synchronized void finish() throws IOException {
        if (!blocked) {
            // What lies between data.offset and data.end, such as a construct left open at the
            // end, is passed on as it is; after a block nothing is.
            pass(data.getBuffer(), data.offset, data.end);
        }
        discard();
    }

    /**
     * The writer that verifies what is written to it.
     */
    protected final class Input extends Writer {
        @Override
        public void write(final char[] chars, final int off, final int len) throws IOException {
            verify(chars, off, len, null);
        }

        @Override
        public void write(final String s, final int off, final int len) throws IOException {
            verify(s, off, len);
        }

        @Override
        public void flush() throws IOException {
            // Flush reaches only the original output, and held chars stay held.
            flushOutput();
        }

        @Override
        public void close() throws IOException {
            finish();
            closeOutput();
        }
    }
}
