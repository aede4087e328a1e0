// Stand-in for the reflection hooks, called only from classes the recompiler rewrites.
package valvirel.core.agent;

public final class ReflectTrampolineImpl {
}
