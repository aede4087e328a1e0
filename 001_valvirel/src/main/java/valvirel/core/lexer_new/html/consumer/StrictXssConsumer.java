/*
 * Strict XSS filter with no exception for any tag: every tag name, from its '<', and every
 * attribute name go to the verifier. Any result other than PASS ends the lexing.
 */
package valvirel.core.lexer_new.html.consumer;

import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlTagLexer;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * Any tag or attribute name formed by tainted data goes to the verifier of the XSS rule of the
 * current request.
 */
public final class StrictXssConsumer implements HtmlTagConsumer {
  private final XssTokenVerifier xssTokenVerifier;

  public StrictXssConsumer(HtmlTagLexer tagLexer) {
    // The rule is looked up once, for the request being served when the consumer is made, so one
    // consumer applies that single rule throughout.
    xssTokenVerifier = new XssTokenVerifier(
        XssBackend.getXSSRuleForURIorDefault(ServletServiceEvent.getCurrentHttpRequestURI()));
  }

  @Override
  public Result consumeTagName(DataWrapper dataWrapper, int nameStart, int nameEnd) {
    return xssTokenVerifier.verify(dataWrapper, nameStart - 1, nameEnd);
  }

  @Override
  public Result consumeAttribute(DataWrapper dataWrapper, int nameStart, int nameEnd, int valueStart,
                                 int valueEnd) {
    return xssTokenVerifier.verifyAttribute(dataWrapper, nameStart, nameEnd);
  }
}
