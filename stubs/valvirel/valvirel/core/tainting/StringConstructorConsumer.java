// Stand-in for the recompiler's consumer that rewrites String constructors to keep taint.
package valvirel.core.tainting;

import valvirel.core.recompiler.MethodConsumer;

public final class StringConstructorConsumer extends MethodConsumer {
}
