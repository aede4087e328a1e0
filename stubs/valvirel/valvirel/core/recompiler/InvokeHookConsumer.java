// Stand-in for the recompiler's consumer that puts hooks around method calls.
package valvirel.core.recompiler;

public final class InvokeHookConsumer extends MethodConsumer {
}
