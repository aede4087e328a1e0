/*
 * Maps a tag name to one of these constants through a table keyed by upper-case constant name; the
 * safe flag is what SafeTagXssConsumer consults.
 */
package valvirel.core.lexer_new.html.token;

import java.util.HashMap;
import java.util.Locale;

import valvirel.core.lexer_new.DataWrapper;

/**
 * Tag names the consumers act on: links and forms get CSRF tokens, and the safe tags, which only
 * format text, may be formed by tainted data when safe injection is on.
 */
public enum HtmlTagToken {
  A(false), FORM(false),
  B(true), I(true), U(true), EM(true), STRONG(true), SMALL(true), SUB(true), SUP(true), BR(true),
  P(true), SPAN(true), CODE(true), PRE(true),
  UNKNOWN(false);

  private static final HashMap<String, HtmlTagToken> BY_NAME = new HashMap<>();

  static {
    for (HtmlTagToken token : values()) {
      BY_NAME.put(token.name(), token);
    }
    // UNKNOWN is left out so the table holds only real tag names; every other name falls back to
    // UNKNOWN below.
    BY_NAME.remove(UNKNOWN.name());
  }

  private final boolean safe;

  HtmlTagToken(boolean safe) {
    this.safe = safe;
  }

  public boolean isSafe() {
    return safe;
  }

  // The name in [nameStart, nameEnd), matched ignoring case.
  public static HtmlTagToken getHtmlTagToken(DataWrapper dataWrapper, int nameStart, int nameEnd) {
    HtmlTagToken token = BY_NAME.get(dataWrapper.toString(nameStart, nameEnd).toUpperCase(Locale.ROOT));
    return (token != null) ? token : UNKNOWN;
  }
}
