// Stand-in for the recompiler's consumer that hooks reflective calls.
package valvirel.core.agent;

import valvirel.core.recompiler.MethodConsumer;

public final class ReflectConsumer extends MethodConsumer {
}
