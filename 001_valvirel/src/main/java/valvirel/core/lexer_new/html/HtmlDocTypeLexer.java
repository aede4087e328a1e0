/*
 * Skips the rest of a DOCTYPE declaration through the next '>' and then unloads itself from the
 * shared lexer stack. The selector matches START_OF_DOCTYPE, ignoring case, to decide when this
 * lexer is loaded. If the buffer holds no '>', it consumes all remaining data with PASS and stays
 * on the stack for the next chunk.
 */
package valvirel.core.lexer_new.html;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;

final class HtmlDocTypeLexer extends StreamingLexer {
  static final         String START_OF_DOCTYPE         = "<!DOCTYPE";
  static final         int    START_OF_DOCTYPE_LENGTH = START_OF_DOCTYPE.length();
  private static final String END_OF_DOCTYPE           = ">";
  private static final int    END_OF_DOCTYPE_LENGTH    = END_OF_DOCTYPE.length();

  private static final char END_OF_DOCTYPE_CHAR0 = END_OF_DOCTYPE.charAt(0);

  private final LexerStack lexerStack;

  HtmlDocTypeLexer(LexerStack lexerStack) {
    this.lexerStack = lexerStack;
  }

  @Override
  public Result lex(DataWrapper dataWrapper) {
    int offset = dataWrapper.offset;
    int end    = dataWrapper.end;
    if (offset < end) {
      int endIdx = dataWrapper.indexOf(END_OF_DOCTYPE_CHAR0, offset);
      if (endIdx >= 0) {
        // The offset lands just past the '>'.
        dataWrapper.offset = endIdx + END_OF_DOCTYPE_LENGTH;
        return lexerStack.unloadLexer(this, dataWrapper);
      }
    }
    dataWrapper.offset = end;
    return Result.PASS;
  }


  @Override
  public final Result loaded(LexerStack lexerStack, DataWrapper dataWrapper) {
    return Result.PASS;
  }

  @Override
  public final Result unloaded(LexerStack lexerStack, DataWrapper dataWrapper) {
    return Result.PASS;
  }
}
