// Stand-in for the recompiler's hook class of the fast String taint hooks; only its class is used.
package valvirel.core.trampolines;

public abstract class FastStringTrampoline {
}
