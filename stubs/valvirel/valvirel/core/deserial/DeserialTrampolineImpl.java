// Stand-in for the ObjectInputStream hooks, called only from classes the recompiler rewrites.
package valvirel.core.deserial;

public final class DeserialTrampolineImpl {
}
