// Stand-in for the recompiler's hook class of the fast StringBuilder taint hooks; only its class is used.
package valvirel.core.trampolines;

public abstract class FastStringBuilderTrampoline {
}
