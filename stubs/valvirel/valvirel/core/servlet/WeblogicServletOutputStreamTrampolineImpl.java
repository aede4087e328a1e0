// Stand-in for the Weblogic ServletOutputStream hooks, called only from classes the recompiler
// rewrites.
package valvirel.core.servlet;

public final class WeblogicServletOutputStreamTrampolineImpl {
}
