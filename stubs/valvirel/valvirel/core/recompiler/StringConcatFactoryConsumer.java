// Stand-in for the recompiler's consumer that rewrites String concatenation (StringConcatFactory).
package valvirel.core.recompiler;

public final class StringConcatFactoryConsumer extends MethodConsumer {
}
