// Stand-in for the StringConcatFactory taint hooks, called only from classes the recompiler rewrites.
package valvirel.core.tainting;

public final class CommonStringConcatFactoryTrampoline {
}
