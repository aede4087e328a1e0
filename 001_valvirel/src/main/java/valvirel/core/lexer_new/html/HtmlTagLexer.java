/*
 * Lexes the attributes and end of one HTML tag over a DataWrapper. Each round of lex skips space,
 * then either finds '>' or "/>", runs every consumer's consumeEndOfTag and unloads itself, or
 * reads one attribute name with an optional value and hands the whole attribute to every consumer.
 * Consumers run in list order, and the first result that does not pass is returned at once with
 * the lexer still loaded. setHtmlTagConsumers must be called before lex.
 */
package valvirel.core.lexer_new.html;

import java.util.ArrayList;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;
import valvirel.core.lexer_new.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer_new.html.token.HtmlTagToken;

/**
 * Lexes a tag from just after its name: each attribute goes to the consumers once it is whole,
 * and the lexer unloads after '>' or "/>". Data cut inside an attribute is INCOMPLETE, with the
 * offset left at the start of that attribute.
 */
public final class HtmlTagLexer extends StreamingLexer {
  private final LexerStack lexerStack;

  private ArrayList<HtmlTagConsumer> consumers;

  /**
   * Set and read only through the accessors; lex never uses it.
   */
  private HtmlTagToken activeTagToken = HtmlTagToken.UNKNOWN;

  public HtmlTagLexer(LexerStack lexerStack) {
    this.lexerStack = lexerStack;
  }

  public void setHtmlTagConsumers(ArrayList<HtmlTagConsumer> consumers) {
    this.consumers = consumers;
  }

  public void setActiveTagToken(HtmlTagToken activeTagToken) {
    this.activeTagToken = activeTagToken;
  }

  public HtmlTagToken getActiveTagToken() {
    return activeTagToken;
  }

  // Returns the index just past the next '>', or -1 if the data ends first.
  public static int skipEndOfTag(DataWrapper dataWrapper, int from) {
    // The search ignores quotes, so a '>' inside a quoted value ends it.
    int idx = dataWrapper.indexOf('>', from);
    return (idx >= 0) ? idx + 1 : -1;
  }

  @Override
  public Result lex(DataWrapper dataWrapper) {
    // end is cached and refreshed after each attribute, since consumers may edit the data and move
    // dataWrapper.end.
    int end = dataWrapper.end;
    while (true) {
      int p = skipSpace(dataWrapper, dataWrapper.offset);
      dataWrapper.offset = p;
      if (p == end) {
        return Result.INCOMPLETE;
      }
      char ch = dataWrapper.charAt(p);
      if (ch == '/') {
        if (p + 1 == end) {
          return Result.INCOMPLETE;
        }
        // A '/' not followed by '>' is skipped on its own.
        if (dataWrapper.charAt(p + 1) != '>') {
          dataWrapper.offset = p + 1;
          continue;
        }
        ch = '>';
        ++p;
      }
      if (ch == '>') {
        dataWrapper.offset = p + 1;
        for (HtmlTagConsumer consumer : consumers) {
          Result result = consumer.consumeEndOfTag(dataWrapper);
          if (!result.pass) {
            return result;
          }
        }
        return lexerStack.unloadLexer(this, dataWrapper);
      }

      int nameStart = p;
      // The name takes at least one char, so a stray '=' becomes a one-char name with no value.
      int nameEnd = p + 1;
      while (nameEnd < end && !isSpace(ch = dataWrapper.charAt(nameEnd)) && ch != '/' && ch != '>' && ch != '=') {
        ++nameEnd;
      }
      p = skipSpace(dataWrapper, nameEnd);
      // Data ending after the name is INCOMPLETE, since an '=' may come in the next chunk.
      if (p == end) {
        return Result.INCOMPLETE;
      }
      int valueStart = -1;
      // Without a value, valueStart stays -1 and valueEnd is nameEnd, so consumers get an empty
      // span at the name's end.
      int valueEnd = nameEnd;
      boolean quoted = false;
      if (dataWrapper.charAt(p) == '=') {
        p = skipSpace(dataWrapper, p + 1);
        if (p == end) {
          return Result.INCOMPLETE;
        }
        char quote = dataWrapper.charAt(p);
        if (quote == '"' || quote == '\'') {
          quoted = true;
          valueStart = p + 1;
          valueEnd = dataWrapper.indexOf(quote, valueStart);
          if (valueEnd < 0) {
            return Result.INCOMPLETE;
          }
        } else {
          valueStart = p;
          valueEnd = p;
          // An unquoted value ends at space or '>' but not at '/', so in a=b/> the value is b/.
          while (valueEnd < end && !isSpace(ch = dataWrapper.charAt(valueEnd)) && ch != '>') {
            ++valueEnd;
          }
          // A value that reaches the end is INCOMPLETE, as it may go on in the next chunk.
          if (valueEnd == end) {
            return Result.INCOMPLETE;
          }
        }
      }

      // A consumer that edits the value leaves the offset at the new end of the value.
      dataWrapper.offset = valueEnd;
      for (HtmlTagConsumer consumer : consumers) {
        Result result = consumer.consumeAttribute(dataWrapper, nameStart, nameEnd, valueStart, dataWrapper.offset);
        if (!result.pass) {
          return result;
        }
      }
      if (quoted) {
        // Steps past the closing quote: for id="a" at offset 0 the value spans 4 to 5, and the
        // offset goes from 5 to 6.
        dataWrapper.offset++;
      }
      end = dataWrapper.end;
    }
  }

  private static int skipSpace(DataWrapper dataWrapper, int offset) {
    while (offset < dataWrapper.end && isSpace(dataWrapper.charAt(offset))) {
      ++offset;
    }
    return offset;
  }

  private static boolean isSpace(char ch) {
    return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
  }

  @Override
  public final Result loaded(LexerStack lexerStack, DataWrapper dataWrapper) {
    // Loading and unloading need no work here; both always pass.
    return Result.PASS;
  }

  @Override
  public final Result unloaded(LexerStack lexerStack, DataWrapper dataWrapper) {
    return Result.PASS;
  }
}
