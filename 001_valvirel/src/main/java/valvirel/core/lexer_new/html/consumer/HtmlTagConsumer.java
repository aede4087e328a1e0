/*
 * Callback contract between the HTML tag lexer and the consumers that inspect or rewrite tags.
 * Every method defaults to PASS, so an implementation overrides only the calls it needs. Offsets
 * are character positions in the DataWrapper, and name ranges are half-open.
 */
package valvirel.core.lexer_new.html.consumer;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;

/**
 * Receives the parts of each tag; a result that does not pass stops the lexing. A consumer that
 * edits the data leaves the offset after its edit.
 */
public interface HtmlTagConsumer {
  // The '<' of a start tag, before its name is read.
  default Result consumeStartTag(DataWrapper dataWrapper, int tagStart) {
    return Result.PASS;
  }

  /**
   * [nameStart, nameEnd) is the tag name alone; the '<' sits at nameStart - 1.
   */
  default Result consumeTagName(DataWrapper dataWrapper, int nameStart, int nameEnd) {
    return Result.PASS;
  }

  // A whole end tag, from "</" through '>'.
  default Result consumeCloseTag(DataWrapper dataWrapper, int tagStart, int tagEnd) {
    return Result.PASS;
  }

  // valueStart is -1 for an attribute without a value; the offset is at valueEnd.
  default Result consumeAttribute(DataWrapper dataWrapper, int nameStart, int nameEnd, int valueStart,
                                  int valueEnd) {
    return Result.PASS;
  }

  // The offset is just past the '>' of the tag.
  default Result consumeEndOfTag(DataWrapper dataWrapper) {
    return Result.PASS;
  }
}
