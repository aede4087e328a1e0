// Stand-in for the recompiler's consumer that hooks the java.io.File constructors.
package valvirel.core.file;

import valvirel.core.recompiler.MethodConsumer;

public final class FileConstructorConsumer extends MethodConsumer {
}
