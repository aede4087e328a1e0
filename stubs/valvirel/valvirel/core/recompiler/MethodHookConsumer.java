// Stand-in for the recompiler's consumer that puts hooks into method bodies.
package valvirel.core.recompiler;

public final class MethodHookConsumer extends MethodConsumer {
}
