// Stand-in for the recompiler's consumers of method bodies.
package valvirel.core.recompiler;

public abstract class MethodConsumer extends Consumer {
}
