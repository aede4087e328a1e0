// Stand-in for the container VM's accessor that calls a guest ExecutorService from the host.
package valvirel.host.nio.channels;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ExecutorServiceGuestAccessor {
  private final ExecutorService executor;

  public ExecutorServiceGuestAccessor(ExecutorService executor) {
    this.executor = executor;
  }

  public void execute(Runnable command) {
    executor.execute(command);
  }

  public void shutdown() {
    executor.shutdown();
  }

  public boolean isShutdown() {
    return executor.isShutdown();
  }

  public boolean isTerminated() {
    return executor.isTerminated();
  }

  public boolean awaitTermination(long millis) throws InterruptedException {
    return executor.awaitTermination(millis, TimeUnit.MILLISECONDS);
  }
}
