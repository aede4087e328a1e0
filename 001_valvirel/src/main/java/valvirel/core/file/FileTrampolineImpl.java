/*
 * Hook body for file paths; each instance keeps one PathTraversalBackend and returns its verdict
 * on every path unchanged.
 */
package valvirel.core.file;

import valvirel.core.jaf.path.PathTraversalBackend;

/**
 * Hook body of the java.io.File constructors: checks the path for traversal by tainted input. The
 * rewritten constructor throws SecurityException when the answer is false.
 */
public final class FileTrampolineImpl {

    private final PathTraversalBackend backend = new PathTraversalBackend();

    public boolean pathEvent(final String path) {
        return backend.verifyAndApplyAction(path);
    }
}
