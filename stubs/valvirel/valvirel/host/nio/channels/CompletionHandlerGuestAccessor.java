// Stand-in for the container VM's accessor that calls a guest CompletionHandler from the host.
package valvirel.host.nio.channels;

import java.nio.channels.CompletionHandler;

public final class CompletionHandlerGuestAccessor {
  private final CompletionHandler<Object, Object> handler;

  @SuppressWarnings("unchecked")
  public CompletionHandlerGuestAccessor(CompletionHandler<?, ?> handler) {
    this.handler = (CompletionHandler<Object, Object>) handler;
  }

  public void completed(Object result, Object attachment) {
    handler.completed(result, attachment);
  }

  public void failed(Throwable exc, Object attachment) {
    handler.failed(exc, attachment);
  }
}
