/*
 * Tests of PathTraversalLexer for the / and \ separators. Each case taints one range of the path
 * with HTTP_SERVLET or DATABASE taint, lexes it for an absolute root or relative segments, and
 * asks isAttack whether tainted input forms the traversal. Only HTTP_SERVLET is in the sources
 * passed, so DATABASE taint never counts.
 */
package valvirel.core.jaf.path;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

class PathTraversalLexerTest {
    private static final TaintSources SOURCES = new TaintSources(EnumSet.of(TaintSource.HTTP_SERVLET));
    private static final TaintData HTTP = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.EMPTY);
    private static final TaintData DB = new TaintData(TaintSource.DATABASE, TaintDescription.EMPTY);
    private static final PathTraversalLexer UNIX = new PathTraversalLexer("/");
    private static final PathTraversalLexer WINDOWS = new PathTraversalLexer("\\");

    /** Taints path[from, to) with t. */
    private static TaintData[] taint(String path, int from, int to, TaintData t) {
        TaintData[] taint = new TaintData[path.length()];
        // Positions outside [from, to) stay null, meaning untainted.
        Arrays.fill(taint, from, to, t);
        return taint;
    }

    private static boolean absolute(PathTraversalLexer lexer, String path, int from, int to, TaintData t) {
        return PathTraversalLexer.isAttack(lexer.lexForAbsolutePath(path, taint(path, from, to, t), SOURCES));
    }

    private static boolean relative(PathTraversalLexer lexer, String path, int from, int to, TaintData t) {
        return PathTraversalLexer.isAttack(lexer.lexForRelativePath(path, taint(path, from, to, t), SOURCES));
    }

    @Test
    void absoluteRoots() {
        // A root counts only when the tainted range covers a leading separator. /etc/passwd
        // tainted from index 1 is not an attack, while in //etc tainting the second slash alone is
        // enough.
        assertEquals(true, absolute(UNIX, "/etc/passwd", 0, 11, HTTP));
        assertEquals(true, absolute(UNIX, "//etc", 1, 2, HTTP));
        assertEquals(false, absolute(UNIX, "/etc/passwd", 1, 11, HTTP));
        assertEquals(false, absolute(UNIX, "etc/passwd", 0, 10, HTTP));
        assertEquals(false, absolute(UNIX, "/etc/passwd", 0, 11, DB));
        // With the / separator a drive C: is no root. With \ it is, and a tainted C alone is
        // enough, as are a tainted \\ prefix and a leading /.
        assertEquals(false, absolute(UNIX, "C:/x", 0, 4, HTTP));
        assertEquals(true, absolute(WINDOWS, "C:\\x", 0, 1, HTTP));
        assertEquals(true, absolute(WINDOWS, "\\\\server\\share", 1, 2, HTTP));
        assertEquals(true, absolute(WINDOWS, "/x", 0, 2, HTTP));
        // Tainting only the x after C:\ leaves the root untainted.
        assertEquals(false, absolute(WINDOWS, "C:\\x", 3, 4, HTTP));
    }

    @Test
    void relativeSegments() {
        // Tainting a single dot of .. is enough for the segment to count.
        assertEquals(true, relative(UNIX, "a/../b", 2, 3, HTTP));
        assertEquals(true, relative(UNIX, "a/..", 2, 4, HTTP));
        assertEquals(true, relative(UNIX, "../b", 0, 4, HTTP));
        // Tainting only a/ while .. stays untainted is no attack.
        assertEquals(false, relative(UNIX, "a/../b", 0, 2, HTTP));
        assertEquals(false, relative(UNIX, "a/../b", 2, 4, DB));
        // Three dots and ..b are ordinary names, not parent segments.
        assertEquals(false, relative(UNIX, "a/.../b", 0, 7, HTTP));
        assertEquals(false, relative(UNIX, "a/..b/c", 0, 7, HTTP));
        // The / lexer does not split on \, while the \ lexer splits on both separators.
        assertEquals(false, relative(UNIX, "a\\..\\b", 0, 6, HTTP));
        assertEquals(true, relative(WINDOWS, "a\\..\\b", 2, 4, HTTP));
        assertEquals(true, relative(WINDOWS, "a/../b", 2, 4, HTTP));
    }
}
