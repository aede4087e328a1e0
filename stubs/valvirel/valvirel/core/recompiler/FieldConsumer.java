// Stand-in for the recompiler's consumers of field accesses.
package valvirel.core.recompiler;

public abstract class FieldConsumer extends Consumer {
}
