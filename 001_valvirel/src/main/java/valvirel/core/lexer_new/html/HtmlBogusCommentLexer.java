/*
 * Consumes a bogus comment, such as one opened by "<?" or by "</" not followed by a letter, up to
 * and including the next '>', then unloads itself from the shared lexer stack. When the buffer
 * holds no '>', it consumes all remaining data and returns PASS, so it stays loaded for the next
 * chunk.
 */
package valvirel.core.lexer_new.html;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;

final class HtmlBogusCommentLexer extends StreamingLexer {
  private static final String END_OF_BOGUS_COMMENT       = ">";
  private static final int    END_OF_BOGUS_COMMENT_LENGTH = END_OF_BOGUS_COMMENT.length();

  private static final char END_OF_BOGUS_COMMENT_CHAR0 = END_OF_BOGUS_COMMENT.charAt(0);

  private final LexerStack lexerStack;

  HtmlBogusCommentLexer(LexerStack lexerStack) {
    this.lexerStack = lexerStack;
  }

  @Override
  public Result lex(DataWrapper dataWrapper) {
    int offset = dataWrapper.offset;
    int end    = dataWrapper.end;
    if (offset < end) {
      // Only a single '>' closes a bogus comment, so a character search is enough, and the offset
      // moves just past it.
      int endIdx = dataWrapper.indexOf(END_OF_BOGUS_COMMENT_CHAR0, offset);
      if (endIdx >= 0) {
        dataWrapper.offset = endIdx + END_OF_BOGUS_COMMENT_LENGTH;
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
