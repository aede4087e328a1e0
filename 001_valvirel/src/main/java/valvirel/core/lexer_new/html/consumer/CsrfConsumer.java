/*
 * Adds CSRF tokens to HTML output as the tag lexer reports each tag. A link's href value gets the
 * token for GET, and a form's start tag is followed by a hidden token input. The lexer must report
 * a start tag's name before its attributes and the end of the tag last. The name call resets the
 * per-tag state, the attribute calls fill it, and the end call decides on the form.
 */
package valvirel.core.lexer_new.html.consumer;

import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlTagLexer;
import valvirel.core.lexer_new.html.token.HtmlTagToken;

/**
 * Puts the CSRF token into the href of links and, as a hidden input, after the start tag of
 * forms.
 */
public final class CsrfConsumer implements HtmlTagConsumer {
  private final HtmlTagLexer tagLexer;
  private final CSRFInjector csrfInjector;

  // An end tag keeps the token of the last start tag, so start tags are told apart here.
  private boolean inStartTag;
  /**
   * Method and action of the form start tag being read, null when the attribute is absent; both
   * are cleared at every new tag name, so one form's values never carry into the next.
   */
  private String formMethod;
  private String formAction;

  public CsrfConsumer(HtmlTagLexer tagLexer, CSRFInjector csrfInjector) {
    this.tagLexer = tagLexer;
    this.csrfInjector = csrfInjector;
  }

  @Override
  public Result consumeTagName(DataWrapper dataWrapper, int nameStart, int nameEnd) {
    inStartTag = true;
    formMethod = null;
    formAction = null;
    return Result.PASS;
  }

  @Override
  public Result consumeCloseTag(DataWrapper dataWrapper, int tagStart, int tagEnd) {
    inStartTag = false;
    return Result.PASS;
  }

  @Override
  public Result consumeAttribute(DataWrapper dataWrapper, int nameStart, int nameEnd, int valueStart,
                                 int valueEnd) {
    // Attributes seen after an end tag, and attributes with no value, are ignored.
    if (!inStartTag || valueStart < 0) {
      return Result.PASS;
    }
    String name = dataWrapper.toString(nameStart, nameEnd);
    HtmlTagToken token = tagLexer.getActiveTagToken();
    if (token == HtmlTagToken.A && name.equalsIgnoreCase("href")) {
      if (csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, dataWrapper.toString(valueStart, valueEnd))) {
        csrfInjector.injectCSRFTokenForGet(dataWrapper, valueStart, valueEnd);
      }
    } else if (token == HtmlTagToken.FORM) {
      if (name.equalsIgnoreCase("method")) {
        // The method is trimmed, so " post " counts as given; the action is kept as written and
        // passed on that way.
        formMethod = dataWrapper.toString(valueStart, valueEnd).trim();
      } else if (name.equalsIgnoreCase("action")) {
        formAction = dataWrapper.toString(valueStart, valueEnd);
      }
    }
    return Result.PASS;
  }

  @Override
  public Result consumeEndOfTag(DataWrapper dataWrapper) {
    // Only the end of a form start tag injects; inStartTag is reset below, so a second end-of-tag
    // call for the same tag cannot add another hidden input.
    if (inStartTag && tagLexer.getActiveTagToken() == HtmlTagToken.FORM) {
      // A form without a method is sent with GET, and one without an action to the page itself.
      String method = (formMethod == null || formMethod.isEmpty()) ? CSRFHttpMethod.GET.name() : formMethod;
      if (csrfInjector.isInjectableFormUrl(CSRFHttpMethod.resolve(method), (formAction != null) ? formAction : "")) {
        csrfInjector.injectCSRFTokenAsHiddenInput(dataWrapper, method);
      }
    }
    inStartTag = false;
    return Result.PASS;
  }
}
