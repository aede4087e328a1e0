// Stand-in for the Weblogic JspWriter hooks, called only from classes the recompiler rewrites.
package valvirel.core.servlet;

public final class WeblogicJspWriterTrampolineImpl {
}
