/*
 * Ties a parser to the reader that feeds its token stream, so the code that finishes with the
 * parser can close that reader.
 */
package renlera.impl.interpreter;

import renlera.api.grammar.ArmrParser;

import org.antlr.v4.runtime.TokenStream;

/**
 * A parser that keeps the reader its tokens come from, so the reader can be closed at the end.
 */
public class ArmrBufferedParser<R> extends ArmrParser {
    private final R reader;

    public ArmrBufferedParser(R reader, TokenStream input) {
        super(input);
        this.reader = reader;
    }

    public R getReader() {
        return reader;
    }
}
