// Stand-in for the recompiler's consumers of whole classes.
package valvirel.core.recompiler;

public abstract class ClassConsumer extends Consumer {
}
