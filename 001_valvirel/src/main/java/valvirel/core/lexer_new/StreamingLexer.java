/*
 * Hooks of a stacked lexer: lex for each chunk, loaded and unloaded when LexerStack pushes or pops
 * it.
 */
package valvirel.core.lexer_new;

/**
 * A lexer that is fed the data chunk by chunk and keeps its place on a LexerStack.
 */
public abstract class StreamingLexer {
  public abstract Result lex(DataWrapper dataWrapper);

  public abstract Result loaded(LexerStack lexerStack, DataWrapper dataWrapper);

  public abstract Result unloaded(LexerStack lexerStack, DataWrapper dataWrapper);
}
