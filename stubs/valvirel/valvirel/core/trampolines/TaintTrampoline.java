// Stand-in for the recompiler's hook class of the String, StringBuffer and StringBuilder taint hooks; only its class is used.
package valvirel.core.trampolines;

public abstract class TaintTrampoline {
}
