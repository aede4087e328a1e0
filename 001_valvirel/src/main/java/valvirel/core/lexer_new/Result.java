/*
 * Three shared instances; INCOMPLETE and BLOCK both have pass false, so only identity tells them
 * apart.
 */
package valvirel.core.lexer_new;

/**
 * The outcome of a lexing step: pass goes on, INCOMPLETE waits for more data, BLOCK stops the
 * output.
 */
public final class Result {
  public static final Result PASS       = new Result(true);
  public static final Result INCOMPLETE = new Result(false);
  public static final Result BLOCK      = new Result(false);

  public final boolean pass;

  private Result(boolean pass) {
    this.pass = pass;
  }
}
