// Stand-in for the XMLDecoder hooks, called only from classes the recompiler rewrites.
package valvirel.core.deserial;

public final class XmlDecoderTrampolineImpl {
}
