/*
 * Skips the body of an HTML comment up to "-->" or "--!>", then unloads itself from the shared
 * lexer stack with the offset just after the terminator. It searches for '-' and checks the
 * characters that follow. When the end of the buffer cuts off a possible terminator, it returns
 * INCOMPLETE with the offset left on that '-', so the next call rescans it once more data has
 * arrived.
 */
package valvirel.core.lexer_new.html;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;

public final class HtmlCommentLexer extends StreamingLexer {
  public static final String START_OF_COMMENT = "<!--";

  public static final int START_OF_COMMENT_LENGTH = START_OF_COMMENT.length();

  public static final String END_OF_COMMENT = "-->";

  public static final int END_OF_COMMENT_LENGTH = END_OF_COMMENT.length();

  private static final char END_OF_COMMENT_CHAR0 = END_OF_COMMENT.charAt(0);

  private static final String END_OF_BANG_COMMENT = "--!>";

  private static final int END_OF_BANG_COMMENT_LENGTH = END_OF_BANG_COMMENT.length();

  private final LexerStack lexerStack;

  HtmlCommentLexer(LexerStack lexerStack) {
    this.lexerStack = lexerStack;
  }

  @Override
  public Result lex(DataWrapper dataWrapper) {
    int offset = dataWrapper.offset;
    int end    = dataWrapper.end;

    while (offset < end) {
      offset = dataWrapper.indexOf(END_OF_COMMENT_CHAR0, offset);

      if (offset < 0) {
        dataWrapper.offset = end;
        return Result.PASS;
      }

      // We have found a position that may be within a comment end (-->)
      // but does not have enough characters left to match it.
      if ((offset + END_OF_COMMENT_LENGTH) > end) {
        return incompleteAtOffset(dataWrapper, offset);
      }

      // The check above ensures offset + 2 is below end, so both reads stay in range. For "--->"
      // the offset moves one character at a time until the final "-->" matches.
      if (dataWrapper.charAt(offset + 1) == '-') {
        char ch = dataWrapper.charAt(offset + 2);

        if (ch == '>') {
          return fullMatchEndOfComment(dataWrapper, offset + END_OF_COMMENT_LENGTH);
        }

        if (ch == '!') {
          // We have found a position that may be within a bang-comment end (--!>)
          // but does not have enough characters left to match it.
          if (offset + 3 >= end) {
            return incompleteAtOffset(dataWrapper, offset);
          }

          if (dataWrapper.charAt(offset + 3) == '>') {
            return fullMatchEndOfComment(dataWrapper, offset + END_OF_BANG_COMMENT_LENGTH);
          }
          // A "--!" that is not followed by '>' is skipped whole, and scanning resumes after the
          // '!'.
          offset += 3;
        } else {
          offset += 1;
        }
      } else {
        offset += 1;
      }
    }
    dataWrapper.offset = end;
    return Result.PASS;
  }

  private Result incompleteAtOffset(DataWrapper dataWrapper, int offset) {
    dataWrapper.offset = offset;
    return Result.INCOMPLETE;
  }

  private Result fullMatchEndOfComment(DataWrapper dataWrapper, int offset) {
    dataWrapper.offset = offset;
    return lexerStack.unloadLexer(this, dataWrapper);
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
