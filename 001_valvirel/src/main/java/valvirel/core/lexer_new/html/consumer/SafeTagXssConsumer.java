/*
 * XSS filter for responses in which tainted data may form only tags whose token is marked safe. A
 * safe tag name passes; any other name, A, FORM and UNKNOWN included, goes to the verifier. The
 * verifier's result is returned as is, so a failing check stops the lexing.
 */
package valvirel.core.lexer_new.html.consumer;

import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlTagLexer;

/**
 * Lets tainted data form only the safe text-formatting tags; any other tag, and any attribute
 * name, formed by tainted data goes to the verifier.
 */
public final class SafeTagXssConsumer implements HtmlTagConsumer {
  private final HtmlTagLexer tagLexer;
  private final XssTokenVerifier xssTokenVerifier;

  public SafeTagXssConsumer(HtmlTagLexer tagLexer, XssTokenVerifier xssTokenVerifier) {
    this.tagLexer = tagLexer;
    this.xssTokenVerifier = xssTokenVerifier;
  }

  @Override
  public Result consumeTagName(DataWrapper dataWrapper, int nameStart, int nameEnd) {
    if (tagLexer.getActiveTagToken().isSafe()) {
      return Result.PASS;
    }
    // From the '<' on; the offset is still there.
    return xssTokenVerifier.verify(dataWrapper, nameStart - 1, nameEnd);
  }

  @Override
  public Result consumeAttribute(DataWrapper dataWrapper, int nameStart, int nameEnd, int valueStart,
                                 int valueEnd) {
    // Attribute names are checked on every tag, marked-safe ones too, so a tainted event-handler
    // name on a SPAN still goes to the verifier.
    return xssTokenVerifier.verifyAttribute(dataWrapper, nameStart, nameEnd);
  }
}
