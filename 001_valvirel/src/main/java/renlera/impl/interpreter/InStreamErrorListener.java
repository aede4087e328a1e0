/*
 * Turns each syntax error the lexer or parser reports into an InvalidArmrSyntaxError, so parsing
 * does not go on to recover.
 */
package renlera.impl.interpreter;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Stops at the first lexer or parser error with its position.
 */
public class InStreamErrorListener extends BaseErrorListener {

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        throw new InvalidArmrSyntaxError("line " + line + ":" + charPositionInLine + " " + msg);
    }
}
