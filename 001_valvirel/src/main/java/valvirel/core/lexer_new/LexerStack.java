/*
 * Keeps lexers as a stack: loadLexer pushes and calls loaded, unloadLexer pops and calls unloaded.
 */
package valvirel.core.lexer_new;

import java.util.ArrayDeque;

/**
 * The lexers in use; the one on top lexes the next data.
 */
public final class LexerStack {
  private final ArrayDeque<StreamingLexer> stack = new ArrayDeque<>();

  public Result loadLexer(StreamingLexer lexer, DataWrapper dataWrapper) {
    stack.push(lexer);
    return lexer.loaded(this, dataWrapper);
  }

  public Result unloadLexer(StreamingLexer lexer, DataWrapper dataWrapper) {
    // Pops the top entry, so the lexer passed in must be the one on top.
    stack.pop();
    return lexer.unloaded(this, dataWrapper);
  }

  public StreamingLexer getLoadedLexer() {
    return stack.peek();
  }
}
