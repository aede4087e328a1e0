// Stand-in for the recompiler's consumer that hooks Java deserialization.
package valvirel.core.deserial;

import valvirel.core.recompiler.MethodConsumer;

public final class DeserialConsumer extends MethodConsumer {
}
