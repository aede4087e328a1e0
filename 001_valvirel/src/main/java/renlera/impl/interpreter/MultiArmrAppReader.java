/*
 * Drives a sequence of parsers supplied by a subclass and returns the apps they contain, one per
 * call of readNextApp. Before a parser is read, its lexer's line and column are shifted by what
 * skipWhitespaceAndComments counted, so error positions refer to the whole text. A parser stays
 * current while tokens remain after an app. It is ended, closing its reader, once its input is
 * used up or an app fails. Subclasses provide the parsers and wrap validation errors with their
 * own context.
 */
package renlera.impl.interpreter;

import renlera.api.core.ArmrApp;
import renlera.impl.core.InvalidArmrAppException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;

import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

/**
 * Reads apps one after the other from the parsers a subclass hands out, each parser reading one
 * or more apps.
 */
public abstract class MultiArmrAppReader<R> {

    /**
     * The parser being read; null once its input is used up.
     */
    protected ArmrBufferedParser<R> currentParser;

    /**
     * Where the text skipped before the next parser's input ends, so that positions in errors
     * count from the start of the text.
     */
    private int skippedLines;
    private int skippedColumns;

    /**
     * The parser to read the next app from, or null when there is no more input.
     */
    protected abstract ArmrBufferedParser<R> getNextArmrParser() throws IOException;

    /**
     * The exception to throw for an invalid app, e.g. with the name of its source.
     */
    protected abstract InvalidArmrAppException getExceptionForInvalidArmrApp(InvalidArmrAppException iaae);

    /**
     * @return the next app, or null when all input is read
     * @throws InvalidArmrSyntaxError on a syntax error
     * @throws InvalidArmrAppException on an invalid app or rule
     */
    public ArmrApp readNextApp() throws IOException {
        ArmrBufferedParser<R> parser;
        // Loops past parsers whose input is empty, so a call returns null only when
        // getNextArmrParser has nothing more.
        while ((parser = getNextArmrParser()) != null) {
            // Only a new parser has skipped text to count; for the others both counts are 0.
            Lexer lexer = (Lexer) parser.getInputStream().getTokenSource();
            lexer.setLine(lexer.getLine() + skippedLines);
            lexer.setCharPositionInLine(lexer.getCharPositionInLine() + skippedColumns);
            // Reset so the same shift is not applied again when a parser is kept for its next app.
            skippedLines = 0;
            skippedColumns = 0;
            if (parser.getInputStream().LA(1) != Token.EOF) {
                // Starts true so a failure in parsing or validation still ends the parser; after a
                // good app the parser stays open only when tokens follow.
                boolean done = true;
                try {
                    ArmrApp armrApp = new ArmrSingleAppVisitor().visitApp(parser.app());
                    done = parser.getInputStream().LA(1) == Token.EOF;
                    return armrApp;
                } catch (InvalidArmrAppException iaae) {
                    // Validation errors are rethrown in whatever form the subclass chooses.
                    throw getExceptionForInvalidArmrApp(iaae);
                } finally {
                    if (done) {
                        endParser(parser);
                    }
                }
            }
            endParser(parser);
        }
        return null;
    }

    private void endParser(ArmrBufferedParser<R> parser) throws IOException {
        // Cleared before closing, so it is cleared even if close throws.
        currentParser = null;
        if (parser.getReader() instanceof Closeable) {
            ((Closeable) parser.getReader()).close();
        }
    }

    /**
     * Skips whitespace and // # and block comments at the reader's position, keeping count of the
     * lines and columns skipped for the next parser. The reader must support mark with the given
     * read-ahead limit.
     */
    protected void skipWhitespaceAndComments(BufferedReader reader, int readAheadLimit) throws IOException {
        while (true) {
            // Marking before each pass lets a character that starts neither whitespace nor a
            // comment, or a '/' followed by anything but '/' or '*', be pushed back by reset; for
            // "/x" both characters stay unread.
            reader.mark(readAheadLimit + 1);
            int c = reader.read();
            int next = c == '/' ? reader.read() : -1;
            // # and // comments run to the end of the line, newline included, or to end of input.
            if (c == '#' || next == '/') {
                count(c);
                count(next);
                while ((c = count(reader.read())) != -1 && c != '\n') {
                }
            } else if (next == '*') {
                count(c);
                count(next);
                int prev = 0;
                while ((c = count(reader.read())) != -1 && !(prev == '*' && c == '/')) {
                    prev = c;
                }
            } else if (c != -1 && Character.isWhitespace(c)) {
                count(c);
            } else {
                // Also reached at end of input, so the method returns with the reader still at its
                // end.
                reader.reset();
                return;
            }
        }
    }

    /**
     * Returns its argument so reads can be wrapped; -1 is not counted, and a newline resets the
     * column count.
     */
    private int count(int c) {
        if (c == '\n') {
            skippedLines++;
            skippedColumns = 0;
        } else if (c != -1) {
            skippedColumns++;
        }
        return c;
    }
}
