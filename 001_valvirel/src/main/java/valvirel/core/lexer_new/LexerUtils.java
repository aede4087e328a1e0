/*
 * Static char tests for lexers; isAsciiLetter accepts only A to Z and a to z.
 */
package valvirel.core.lexer_new;

public final class LexerUtils {
  private LexerUtils() {
  }

  public static boolean isAsciiLetter(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
  }
}
