/*
 * Parses a single app held in a string. On the first call, getNextArmrParser wraps the content in
 * a reader, builds a parser over it, caches it in currentParser and clears content. Later calls
 * return the cached parser, or null if the content was null from the start. The lexer and the
 * parser report to one shared error listener in place of ANTLR's default listeners. App exceptions
 * pass through unchanged.
 */
package renlera.impl.interpreter;

import renlera.api.grammar.ArmrLexer;
import renlera.impl.core.InvalidArmrAppException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.antlr.v4.runtime.CommonTokenFactory;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.UnbufferedCharStream;

public class StringArmrAppReader extends MultiArmrAppReader<BufferedReader> {
	
	private String content;
	
	public StringArmrAppReader(String content) {
		this.content = content;
	}

	@Override
	protected ArmrBufferedParser getNextArmrParser() throws IOException {
		if (currentParser != null) {
			return currentParser;
		} else if (content == null) {
			return null;
		}
		// getBytes() and InputStreamReader both use the platform default charset, so the
		// characters decode back as they were.
		InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(content.getBytes()));
		BufferedReader reader = new BufferedReader (isr);
		skipWhitespaceAndComments(reader, 
				content.length());
		currentParser = buildArmrParserForReader(reader);
		// Clearing content stops any later call from building a second parser over the same text.
		content = null;
		return currentParser;
	}

	@Override
	protected InvalidArmrAppException getExceptionForInvalidArmrApp(
			InvalidArmrAppException iaae) {
		return iaae;
	}
	
	private static ArmrBufferedParser buildArmrParserForReader(BufferedReader reader ) {
		// UnbufferedCharStream reads characters lazily from the reader instead of loading all
		// input at once.
		ArmrLexer lexer = new ArmrLexer(new UnbufferedCharStream(reader));
        lexer.removeErrorListeners();
		InStreamErrorListener errorListener = new InStreamErrorListener();
		lexer.addErrorListener(errorListener);
		// With an unbuffered char stream, tokens must copy their text because earlier characters
		// are discarded, hence CommonTokenFactory(true).
		lexer.setTokenFactory(new CommonTokenFactory(true));
        ArmrBufferedParser parser = new ArmrBufferedParser<>(reader, 
        		new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        // DefaultErrorStrategy attempts recovery instead of stopping at the first error, and
        // reports to the listener added above.
        parser.setErrorHandler(new DefaultErrorStrategy());
        return parser;
	}

}
