/*
 * Drives a streaming HTML scan over buffered chunks, with itself at the bottom of a LexerStack.
 * Each step either lets the sublexer on top of the stack continue (tag, comment, bogus comment or
 * DOCTYPE), or, when this lexer is on top, classifies the data at the offset and then skips text
 * or loads the matching sublexer. Tag events go through an ordered list of HtmlTagConsumer objects
 * that the register methods build. A consumer that returns a non-pass result stops lexing.
 */
package valvirel.core.lexer_new.html;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;
import valvirel.core.lexer_new.html.consumer.CsrfConsumer;
import valvirel.core.lexer_new.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer_new.html.consumer.SafeTagXssConsumer;
import valvirel.core.lexer_new.html.consumer.StrictXssConsumer;
import valvirel.core.lexer_new.html.token.HtmlDocumentSyntaxToken;
import valvirel.core.lexer_new.html.token.HtmlTagToken;

@Inaccessible
public final class HtmlDocumentLexer extends StreamingLexer {

  private final LexerStack lexerStack = new LexerStack();

  private final HtmlTagLexer    defaultTagLexer;
  private final HtmlDocTypeLexer docTypeLexer;
  private final HtmlCommentLexer commentLexer;
  private final HtmlBogusCommentLexer bogusCommentLexer;

  private final ArrayList<HtmlTagConsumer> consumers;

  public HtmlDocumentLexer() {
    // Pushing itself first puts this lexer at the bottom of the stack, beneath every sublexer
    // loaded later.
    lexerStack.loadLexer(this, null);

    defaultTagLexer = new HtmlTagLexer(lexerStack);

    consumers = new ArrayList<>(2);
    defaultTagLexer.setHtmlTagConsumers(consumers);

    docTypeLexer = new HtmlDocTypeLexer(lexerStack);
    commentLexer = new HtmlCommentLexer(lexerStack);
    bogusCommentLexer = new HtmlBogusCommentLexer(lexerStack);
  }

  @Override
  public Result lex(DataWrapper dataWrapper) {
    Result result;
    do {
      StreamingLexer lexer = lexerStack.getLoadedLexer();
      if (lexer == this) {
        result = parseNextToken(HtmlDocumentSyntaxTokenSelector.identify(dataWrapper), dataWrapper);
      } else {
        result = lexer.lex(dataWrapper);
      }
    } while (result.pass && dataWrapper.available() > 0);
    return result;
  }

  @Override
  public final Result loaded(LexerStack lexerStack, DataWrapper dataWrapper) {
    return Result.PASS;
  }

  @Override
  public final Result unloaded(LexerStack lexerStack, DataWrapper dataWrapper) {
    return Result.PASS;
  }

  private Result parseNextToken(HtmlDocumentSyntaxToken documentToken, DataWrapper dataWrapper) {
    switch (documentToken) {

      case START_TAG:
        return loadStartTagLexer(dataWrapper);

      case CONTENT:
        return parseContent(dataWrapper);

      case END_TAG:
        return loadEndTagLexer(dataWrapper);

      case COMMENT:
        return loadCommentLexer(dataWrapper);

      case BOGUS_COMMENT:
        return loadBogusCommentLexer(dataWrapper);

      case DOCTYPE:
        return loadDocTypeLexer(dataWrapper);
    }
    // Reached when the token has no case above, such as INCOMPLETE when fewer than three
    // characters follow the offset.
    return Result.INCOMPLETE;
  }

  private Result loadBogusCommentLexer(DataWrapper dataWrapper) {
    return lexerStack.loadLexer(bogusCommentLexer, dataWrapper);
  }

  private Result loadCommentLexer(DataWrapper dataWrapper) {
    return lexerStack.loadLexer(commentLexer, dataWrapper);
  }

  private Result loadDocTypeLexer(DataWrapper dataWrapper) {
    return lexerStack.loadLexer(docTypeLexer, dataWrapper);
  }

  private Result parseContent(DataWrapper dataWrapper) {
    // The search starts one past the offset because the character there is either plain text or a
    // '<' classed as content, such as "< ", which guarantees progress. With no further '<', the
    // whole rest of the chunk counts as text.
    int idx = dataWrapper.indexOf('<', dataWrapper.offset + 1);
    dataWrapper.offset = (idx >= 0) ? idx : dataWrapper.end;
    return Result.PASS;
  }

  private Result loadEndTagLexer(DataWrapper dataWrapper) {
    int tagStart = dataWrapper.offset;
    // A skip of 2 steps over "</".
    int nameEnd = parseTagName(dataWrapper, 2);
    if (nameEnd == -1) {
      return Result.INCOMPLETE;
    }
    int tagEnd = HtmlTagLexer.skipEndOfTag(dataWrapper, nameEnd);
    if (tagEnd == -1) {
      return Result.INCOMPLETE;
    }

    // Close-tag consumers see the whole tag from tagStart to tagEnd. Afterwards the tag lexer
    // resumes at nameEnd, not tagEnd, to lex what follows the name. The first consumer that
    // returns a non-pass result stops the rest.
    for (HtmlTagConsumer consumer : consumers) {
      Result result = consumer.consumeCloseTag(dataWrapper, tagStart, tagEnd);
      if (!result.pass) {
        return result;
      }
    }

    dataWrapper.offset = nameEnd;
    return lexerStack.loadLexer(defaultTagLexer, dataWrapper);
  }

  private Result loadStartTagLexer(DataWrapper dataWrapper) {
    for (HtmlTagConsumer consumer : consumers) {
      Result result = consumer.consumeStartTag(dataWrapper, dataWrapper.offset);
      if (!result.pass) {
        return result;
      }
    }

    int nameEnd = parseTagName(dataWrapper, 1);
    if (nameEnd == -1) {
      return Result.INCOMPLETE;
    }
    int nameStart = dataWrapper.offset + 1;
    // The active token is set before the tag-name consumers run and before the tag lexer loads.
    // Close tags leave it unchanged.
    defaultTagLexer.setActiveTagToken(HtmlTagToken.getHtmlTagToken(dataWrapper, nameStart, nameEnd));

    for (HtmlTagConsumer consumer : consumers) {
      Result result = consumer.consumeTagName(dataWrapper, nameStart, nameEnd);
      if (!result.pass) {
        return result;
      }
    }

    dataWrapper.offset = nameEnd;
    return lexerStack.loadLexer(defaultTagLexer, dataWrapper);
  }

  // Returns the index of the first character ending the tag name, or -1 if the data ends first.
  private static int parseTagName(DataWrapper dataWrapper, int skip) {
    int offset = dataWrapper.offset + skip;
    int end    = dataWrapper.end;
    for (; offset < end; ++offset) {
      // Any character above '>' belongs to the name. At or below '>', only '>', space, '/', tab,
      // LF, CR and FF end it. Example: "<div class" with skip 1 returns 4, the index of the space.
      char ch = dataWrapper.charAt(offset);
      if ((ch > '>') || !(ch == '>' || ch == ' ' || ch == '/' || ch == '\t' || ch == '\n' || ch == '\r'
          || ch == '\f')) {
        continue;
      }
      return offset;
    }
    return -1;
  }

  public void registerSafeTagVerifier(XssTokenVerifier xssTokenVerifier) {
    // Verifiers are inserted at the front, so they run before any consumers already present.
    consumers.add(0, new SafeTagXssConsumer(defaultTagLexer, xssTokenVerifier));
  }

  public void registerTagVerifier() {
    consumers.add(0, new StrictXssConsumer(defaultTagLexer));
  }

  public void registerCsrfInjector(CSRFInjector csrfInjector) {
    CsrfConsumer csrfConsumer = new CsrfConsumer(defaultTagLexer, csrfInjector);
    // The CSRF consumer goes just before the last existing consumer, so with only [strict]
    // registered the list becomes [csrf, strict].
    if (consumers.isEmpty()) {
      consumers.add(csrfConsumer);
    } else {
      consumers.add(consumers.size() - 1, csrfConsumer);
    }
  }

  public HtmlTagToken getActiveTagToken() {
    return defaultTagLexer.getActiveTagToken();
  }
}
