/*
 * Exercises the HTML lexer through a small harness that copies the streaming loop: append a chunk
 * to a DataWrapper, lex it, move everything before `offset` into `out`, then compact. Anything
 * from `offset` to `end` stays held until a later chunk settles it. The registered CSRF injector
 * edits same-site links and adds a hidden input after each form start tag, so the expected text
 * shows which tags and attributes the lexer recognised. The same page is fed in one chunk and one
 * character at a time, and cuts inside a tag and inside a comment opener are checked separately.
 */
package valvirel.core.lexer_new.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;

/**
 * The HTML lexer fed the way the output verifier feeds it: each write is appended, lexed, and
 * what lies before the offset goes out. A CSRF injector shows which tags and attributes it saw.
 */
class HtmlDocumentLexerTest {

  private static final String TOKEN = "_X-CSRF-TOKEN";

  /**
   * The page mixes constructs that must pass through unchanged with links that must be rewritten.
   * Unchanged: a processing instruction, the bogus comment "<!-x>", a whitelisted .css link, an
   * anchor inside a comment closed by "--!>", bare "<" in text, an anchor without href and a link
   * to another host. Rewritten: single-quoted, upper-case, already-queried and unquoted hrefs.
   */
  private static final String PAGE = "<!DOCTYPE html>\n<html><head><?xml x?><!-x><link href=\"/s.css\"></head>"
      + "<body class=main hidden><!-- <a href=\"/c\"> --!><p>a < b, a<3</p>"
      + "<a href='/x' id=l1>x</a><a name=n>n</a><a href=\"http://other/z\">o</a>"
      + "<A HREF=\"/w?q=1\"/><a href=/u>u</a></body></html>";

  /**
   * Only three hrefs change. For "/w?q=1" the token goes in front of the existing query as
   * "?_X-CSRF-TOKEN=g&q=1", and for the unquoted "/u" it is placed before the closing '>'.
   */
  private static final String EXPECTED = PAGE.replace("'/x'", "'/x?" + TOKEN + "=g'")
      .replace("\"/w?q=1\"", "\"/w?" + TOKEN + "=g&q=1\"").replace("=/u>", "=/u?" + TOKEN + "=g>");

  private final HtmlDocumentLexer lexer = new HtmlDocumentLexer();
  private final DataWrapper data = new DataWrapper(4);
  /**
   * Holds only the text the lexer has released, across all writes of one test.
   */
  private final StringBuilder out = new StringBuilder();

  HtmlDocumentLexerTest() {
    // The stub backend supplies the parameter name and whitelists only URIs ending in ".css", so
    // the stylesheet link stays as written. It also enforces protection for every HTTP method.
    CsrfStpBackend backend = new CsrfStpBackend() {
      @Override
      public String getRequestCSRFTokenName() {
        return TOKEN;
      }

      @Override
      public boolean isURIWhitelisted(String uri) {
        return uri.endsWith(".css");
      }

      @Override
      public boolean isRuleEnforcingProtectionForMethod(String httpMethod) {
        return true;
      }
    };
    lexer.registerCsrfInjector(new CSRFInjector(backend, "g", "p", "http://h/app/page"));
  }

  /**
   * The order of steps matters. Lexing must follow the append, and compact must follow the copy,
   * because it discards the released prefix and moves the held tail to the front for the next
   * chunk.
   */
  private Result write(String s) {
    data.append(s.toCharArray(), 0, s.length(), null);
    Result result = lexer.lex(data);
    // Only characters before `offset` are final; the rest may still belong to an unfinished tag.
    out.append(data.toString(0, data.offset));
    data.compact();
    return result;
  }

  private String held() {
    return data.toString(data.offset, data.end);
  }

  @Test
  void pageInOneWrite() {
    assertSame(Result.PASS, write(PAGE));
    assertEquals(EXPECTED, out.toString());
    assertEquals("", held());
  }

  @Test
  void pageCutAfterEveryChar() {
    for (int i = 0; i < PAGE.length(); i++) {
      write(PAGE.substring(i, i + 1));
    }
    assertEquals(EXPECTED, out.toString() + held());
  }

  @Test
  void tagCutBetweenTwoWrites() {
    // The cut falls inside an attribute name. "hr" is held because it could still turn out to be
    // "href", while the text before it is released.
    assertSame(Result.INCOMPLETE, write("<p>Hi <a class=b hr"));
    assertEquals("<p>Hi <a class=b ", out.toString());
    assertEquals("hr", held());
    // The quoted value is still open, so the lexer again returns INCOMPLETE. The token is added
    // once the third write closes the value.
    assertSame(Result.INCOMPLETE, write("ef=\"/x"));
    assertSame(Result.PASS, write("\">x</a>"));
    assertEquals("<p>Hi <a class=b href=\"/x?" + TOKEN + "=g\">x</a>", out.toString());
  }

  @Test
  void startOfTagOrCommentIsHeld() {
    // A lone "<" could open a tag or a comment, so it is held back and only "text" goes out.
    assertSame(Result.INCOMPLETE, write("text<"));
    assertEquals("text", out.toString());
    assertSame(Result.INCOMPLETE, write("!-"));
    assertEquals("<!-", held());
    // The comment is finished over two more writes, and the anchor inside it must come out
    // untouched.
    write("- <a href=\"/c\"> -");
    write("->");
    assertEquals("text<!-- <a href=\"/c\"> -->", out.toString() + held());
  }

  @Test
  void formGetsHiddenInputAfterItsStartTagOnly() {
    write("<form action=\"/y\" method=\"post\"><input name=q></form><form method=get><p></p></form>");
    String input = "\n<input type=\"hidden\" name=\"" + TOKEN + "\" value=\"";
    assertEquals("<form action=\"/y\" method=\"post\">" + input + "p\" /><input name=q></form>"
        + "<form method=get>" + input + "g\" /><p></p></form>", out.toString());
  }

  @Test
  void matchTellsMismatchFromEndOfData() {
    // `match` gives -1 as soon as a character differs, for example at index 3 of "<!-x" against
    // "<!--". Otherwise it gives how many pattern characters matched: all 4 of "<!do", or 5 for
    // "<!DOCTYPE" when the data ends after "<!doc".
    DataWrapper wrapper = new DataWrapper(2);
    wrapper.append("<!-x<!doc".toCharArray(), 0, 9, null);
    assertEquals(-1, wrapper.match(0, "<!--"));
    assertEquals(4, wrapper.match(4, "<!do"));
    assertEquals(5, wrapper.matchIgnoreCase(4, "<!DOCTYPE"));
    assertEquals(-1, wrapper.matchIgnoreCase(0, "<!DOCTYPE"));
  }
}
