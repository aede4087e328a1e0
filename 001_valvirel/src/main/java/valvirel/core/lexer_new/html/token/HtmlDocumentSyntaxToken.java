/*
 * Kinds of construct the HTML lexer can find at its current offset.
 */
package valvirel.core.lexer_new.html.token;

/**
 * What the data at the offset starts: a tag, text, a comment or a declaration, or INCOMPLETE
 * when more data is needed to tell.
 */
public enum HtmlDocumentSyntaxToken {
  START_TAG,
  END_TAG,
  CONTENT,
  COMMENT,
  BOGUS_COMMENT,
  DOCTYPE,
  INCOMPLETE
}
