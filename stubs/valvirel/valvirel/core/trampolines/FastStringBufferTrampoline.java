// Stand-in for the recompiler's hook class of the fast StringBuffer taint hooks; only its class is used.
package valvirel.core.trampolines;

public abstract class FastStringBufferTrampoline {
}
