// Stand-in for the bytecode recompiler's queue of classes being defined; no class is redefined
// by a recompiler here.
package valvirel.core.recompiler;

public final class ReentrantQueue {
  public static boolean isCurrentThreadDefiningThisClass(Class<?> clazz) {
    return false;
  }

  private ReentrantQueue() {
  }
}
