/*
 * Each lex method scans the path against its per-character taint data and reports ATTACK only when
 * a tainted character's source is among the rule's sources. lexForAbsolutePath checks the leading
 * root, and lexForRelativePath checks each ".." segment. The set of separators is fixed at
 * construction.
 */
package valvirel.core.jaf.path;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;

/**
 * Finds, in a file path, the parts that tainted input of the rule's sources must not make: the
 * root of an absolute path ("/", "X:" or "\\server"), or a ".." segment.
 */
@Inaccessible
public class PathTraversalLexer {

    public enum Result {
        ATTACK, NO_ATTACK
    }

    private final String separators;

    /**
     * With the separator "\", "/" separates too, as on Windows.
     */
    public PathTraversalLexer(final String separator) {
        // With both slashes counted, "a/../b" is split into segments the same way as "a\..\b".
        this.separators = "\\".equals(separator) ? "\\/" : separator;
    }

    public static boolean isAttack(final Result result) {
        return result == Result.ATTACK;
    }

    /**
     * An attack when a character of the path's root is tainted: the leading separators, or a
     * drive letter with its colon.
     */
    public Result lexForAbsolutePath(final String path, final TaintData[] taintData, final TaintSources sources) {
        int rootEnd = 0;
        // A drive letter is recognised only when there are two separators, which happens only for
        // "\"; "C:\x" gives rootEnd 3 after the separator loop below.
        if(separators.length() > 1 && path.length() > 1 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':') {
            rootEnd = 2;
        }
        // "//server/x" with "/" gives rootEnd 2, while "x/y" gives 0, an empty range, so a
        // relative path never reports ATTACK here.
        while(rootEnd < path.length() && isSeparator(path.charAt(rootEnd))) {
            rootEnd++;
        }
        return isTainted(taintData, sources, 0, rootEnd) ? Result.ATTACK : Result.NO_ATTACK;
    }

    /**
     * An attack when a ".." segment has a tainted character.
     */
    public Result lexForRelativePath(final String path, final TaintData[] taintData, final TaintSources sources) {
        int start = 0;
        for(int i = 0; i <= path.length(); i++) {
            if(i == path.length() || isSeparator(path.charAt(i))) {
                // Only an exact two-character ".." segment counts; "..." and "..a" do not.
                if(i - start == 2 && path.startsWith("..", start) && isTainted(taintData, sources, start, i)) {
                    return Result.ATTACK;
                }
                start = i + 1;
            }
        }
        return Result.NO_ATTACK;
    }

    private boolean isSeparator(final char c) {
        return separators.indexOf(c) >= 0;
    }

    private static boolean isTainted(final TaintData[] taintData, final TaintSources sources, final int from, final int to) {
        // Positions past the end of taintData, and null entries, count as untainted.
        for(int i = from; i < to && i < taintData.length; i++) {
            if(taintData[i] != null && sources.contains(taintData[i].source)) {
                return true;
            }
        }
        return false;
    }
}
