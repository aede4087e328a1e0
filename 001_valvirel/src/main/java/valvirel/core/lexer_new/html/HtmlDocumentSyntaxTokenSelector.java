/*
 * Classifies the data at the current offset by looking ahead. The result is text, start tag, end
 * tag, comment, DOCTYPE, bogus comment, or INCOMPLETE when too little is buffered to decide.
 */
package valvirel.core.lexer_new.html;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerUtils;
import valvirel.core.lexer_new.html.token.HtmlDocumentSyntaxToken;

final class HtmlDocumentSyntaxTokenSelector {
  static HtmlDocumentSyntaxToken identify(DataWrapper dataWrapper) {
    int offset = dataWrapper.offset;
    if (dataWrapper.charAt(offset) != '<') {
      return HtmlDocumentSyntaxToken.CONTENT;
    }
    // At least three characters from the offset are needed, so even "<a" at the end of a chunk
    // yields INCOMPLETE. A '<' followed by anything other than a letter, '/', '!' or '?', such as
    // "< ", counts as text.
    if (offset + 2 < dataWrapper.end) {
      char ch = dataWrapper.charAt(offset + 1);
      if (LexerUtils.isAsciiLetter(ch)) {
        return HtmlDocumentSyntaxToken.START_TAG;
      }
      if (ch == '/') {
        if (LexerUtils.isAsciiLetter(dataWrapper.charAt(offset + 2))) {
          return HtmlDocumentSyntaxToken.END_TAG;
        }
        return HtmlDocumentSyntaxToken.BOGUS_COMMENT;

      } else if (ch == '!') {
        return identifyMarkupDeclarationToken(dataWrapper);

      } else if (ch == '?') {
        return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
      }
      return HtmlDocumentSyntaxToken.CONTENT;
    }
    return HtmlDocumentSyntaxToken.INCOMPLETE;
  }

  private static HtmlDocumentSyntaxToken identifyMarkupDeclarationToken(DataWrapper dataWrapper) {
    int offset        = dataWrapper.offset;
    int numMatchChars = dataWrapper.match(offset, HtmlCommentLexer.START_OF_COMMENT);

    // More than two matching characters means the data agrees beyond "<!". A partial match, such
    // as "<!-" at the end of a chunk, yields INCOMPLETE rather than a guess.
    if (numMatchChars > 2) {
      return (numMatchChars == HtmlCommentLexer.START_OF_COMMENT_LENGTH)
                 ? HtmlDocumentSyntaxToken.COMMENT
                 : HtmlDocumentSyntaxToken.INCOMPLETE;
    }
    numMatchChars = dataWrapper.matchIgnoreCase(offset, HtmlDocTypeLexer.START_OF_DOCTYPE);
    if (numMatchChars > 2) {
      return (numMatchChars == HtmlDocTypeLexer.START_OF_DOCTYPE_LENGTH)
                 ? HtmlDocumentSyntaxToken.DOCTYPE
                 : HtmlDocumentSyntaxToken.INCOMPLETE;
    }
    // For example, "<!x" matches neither prefix beyond "<!" and becomes a bogus comment.
    return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
  }
}
