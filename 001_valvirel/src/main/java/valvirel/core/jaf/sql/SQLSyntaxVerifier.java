/*
 * Checks a query for SQL injection with one left-to-right pass of a small lexer chosen by vendor.
 * verifyStatement gets per-character taint, and verify walks the SQL token by token through scan,
 * which asks the vendor's scanVendorToken first and falls back to the common rules. Each tainted
 * run is tested against the token just scanned. One Token holds the last token's literal bounds
 * and MySQL's executable-comment state, so tokens must be scanned in order from index 0.
 * SyntaxVerifierFactory picks the subclass, and a bad setting fails when the verifier is built.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;

/**
 * Finds SQL injections. The SQL is split into tokens as the vendor's database reads it, and every
 * run of characters tainted by the rule's sources must lie inside one literal token (a string, a
 * quoted identifier or a number): within its quotes, or making up the whole token. A run that
 * ends a literal, adds a keyword, operator or comment, or spans tokens is an injection.
 * T is the vendor's settings enum. A rule setting names a constant and switches it with "true" or
 * "false".
 */
@Inaccessible
public abstract class SQLSyntaxVerifier<T extends Enum<T>> {
    private final DatabaseVendor vendor;
    private final boolean nestedComments;
    /**
     * The vendor's defaults after the rule settings were applied; subclasses test it while
     * scanning.
     */
    final EnumSet<T> options;

    SQLSyntaxVerifier(DatabaseVendor vendor, boolean nestedComments, Class<T> type, EnumSet<T> options, Map<String, String> settings) {
        this.vendor = vendor;
        this.nestedComments = nestedComments;
        // Each key is upper-cased to find the constant, so ansi_quotes or Ansi_Quotes both name
        // ANSI_QUOTES; when T is None every key is unknown and throws.
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            T option;
            try {
                option = Enum.valueOf(type, setting.getKey().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unknown " + vendor + " setting: " + setting.getKey());
            }
            // Only true and false, in any case, are accepted: true adds to and false removes from
            // the vendor defaults, so PostgreSql given standard_conforming_strings=false ends with
            // an empty set.
            if ("true".equalsIgnoreCase(setting.getValue())) {
                options.add(option);
            } else if ("false".equalsIgnoreCase(setting.getValue())) {
                options.remove(option);
            } else {
                throw new IllegalArgumentException("Invalid value of the " + setting.getKey() + " setting: " + setting.getValue());
            }
        }
        this.options = options;
    }

    public DatabaseVendor getDatabaseVendor() {
        return vendor;
    }

    /**
     * Null when the SQL is clean. The query type does not change how the SQL is read.
     */
    public TaintedParamInfo verifyStatement(String sql, QueryType queryType, TaintSources sources) {
        TaintData[] taint = TaintData.getTaintData(sql, sources.getSources());
        return taint == null ? null : verify(sql, taint);
    }

    /**
     * taint has one entry per character of sql, null where the character is not tainted.
     */
    TaintedParamInfo verify(String sql, TaintData[] taint) {
        // One Token serves the whole statement, so state such as MySQL's executable comment
        // carries from one token to the next.
        Token token = new Token();
        int n = sql.length();
        // Each scan returns an end always past start, so the loop advances and covers the SQL
        // without gaps.
        for (int start = 0, end; start < n; start = end) {
            end = scan(sql, start, token);
            for (int i = start; i < end; i++) {
                if (taint[i] == null) {
                    continue;
                }
                // A run that began in an earlier token was reported there.
                int runEnd = i;
                while (runEnd < n && taint[runEnd] != null) {
                    runEnd++;
                }
                // In WHERE name='bob' the quote sits at 11, so the body is 12 to 15 and the token
                // ends at 16: a tainted bob is inside, a tainted 'bob' matches the whole token,
                // but bob' OR '1'='1 runs past 16 and is reported.
                boolean inside = token.isLiteral && runEnd <= end
                        && (i == start && runEnd == end || i >= token.bodyStart && runEnd <= token.bodyEnd);
                if (!inside) {
                    return report(sql, taint, i);
                }
                i = runEnd;
            }
        }
        return null;
    }

    private static TaintedParamInfo report(String sql, TaintData[] taint, int i) {
        int end = i;
        while (end < taint.length && taint[end] != null) {
            end++;
        }
        return new TaintedParamInfo(sql.substring(i, end), Arrays.copyOfRange(taint, i, end));
    }

    /**
     * The vendor's own token at i: returns its end, or -1 when the common rules apply.
     */
    int scanVendorToken(String s, int i, Token t) {
        return -1;
    }

    /**
     * Common (ANSI) rules: '' strings and "" identifiers with the quote doubled inside, -- and
     * block comments, numbers, words, and one-character operators.
     */
    private int scan(String s, int i, Token t) {
        // The vendor hook runs first so it can take over quotes, comments and prefixes before the
        // common rules see them.
        int end = scanVendorToken(s, i, t);
        if (end >= 0) {
            return end;
        }
        int n = s.length();
        char c = s.charAt(i);
        char next = i + 1 < n ? s.charAt(i + 1) : 0;
        int j = i + 1;
        if (c == '\'' || c == '"') {
            return quoted(s, i, c, false, t);
        } else if (c == '-' && next == '-') {
            return lineComment(s, i, t);
        } else if (c == '/' && next == '*') {
            return blockComment(s, i, t);
        } else if (isDigit(c) || c == '.' && isDigit(next)) {
            return number(s, i, t);
        } else if (Character.isWhitespace(c)) {
            while (j < n && Character.isWhitespace(s.charAt(j))) {
                j++;
            }
        } else if (Character.isLetter(c) || c == '_') {
            while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$')) {
                j++;
            }
        }
        // Whitespace runs, words and any other single char end here as non-literal tokens; = or ;
        // is one char long.
        return t.other(j);
    }

    /**
     * A literal whose body follows the quote at open and ends before close. A doubled close
     * stands for itself; with backslash, a backslash escapes the next character.
     */
    static int quoted(String s, int open, char close, boolean backslash, Token t) {
        int n = s.length();
        // In 'it''s' the doubled quote is skipped and the body is it''s; with backslash on, the
        // quote in 'a\'b' is skipped too.
        for (int j = open + 1; j < n; j++) {
            char c = s.charAt(j);
            if (backslash && c == '\\') {
                j++;
            } else if (c == close) {
                if (j + 1 < n && s.charAt(j + 1) == close) {
                    j++;
                } else {
                    return t.literal(open + 1, j, j + 1);
                }
            }
        }
        return t.other(n); // not closed: no literal
    }

    /**
     * The comment stops before the newline, or at the end of the SQL, and is never a literal, so
     * any taint in it is reported.
     */
    static int lineComment(String s, int i, Token t) {
        int end = s.indexOf('\n', i);
        return t.other(end < 0 ? s.length() : end);
    }

    private int blockComment(String s, int i, Token t) {
        int depth = 0;
        for (int j = i; j + 1 < s.length(); j++) {
            if (s.charAt(j) == '/' && s.charAt(j + 1) == '*' && (depth == 0 || nestedComments)) {
                depth++;
                j++;
            } else if (s.charAt(j) == '*' && s.charAt(j + 1) == '/') {
                j++;
                if (--depth == 0) {
                    return t.other(j + 1);
                }
            }
        }
        return t.other(s.length());
    }

    /**
     * Digits with dots and an exponent, or 0x and hex digits. A letter after it starts a new token.
     */
    private static int number(String s, int i, Token t) {
        int n = s.length();
        int j = i;
        if (s.startsWith("0x", i) || s.startsWith("0X", i)) {
            j += 2;
            // OR-ing 0x20 folds an ASCII upper-case letter to lower case, so A to F count as hex
            // digits too.
            while (j < n && (isDigit(s.charAt(j)) || (s.charAt(j) | 0x20) >= 'a' && (s.charAt(j) | 0x20) <= 'f')) {
                j++;
            }
        } else {
            while (j < n && (isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                j++;
            }
            // k looks past the e and an optional sign, so 12e+5x gives the literal 12e+5 and then
            // the word x, while 12ex stops at 12.
            int k = j + 1;
            if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
                k++;
            }
            if (j < n && (s.charAt(j) | 0x20) == 'e' && k < n && isDigit(s.charAt(k))) {
                j = k;
                while (j < n && isDigit(s.charAt(j))) {
                    j++;
                }
            }
        }
        // A number's body is the whole token, so taint inside it passes only while the run stays
        // within it; 1 OR 1=1 tainted from the 1 is reported.
        return t.literal(i, j, j);
    }

    static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * The last token scanned, and the lexer state of one statement.
     */
    static final class Token {
        boolean isLiteral;
        int bodyStart;
        int bodyEnd;
        boolean inExecutableComment;

        int literal(int bodyStart, int bodyEnd, int end) {
            isLiteral = true;
            this.bodyStart = bodyStart;
            this.bodyEnd = bodyEnd;
            return end;
        }

        int other(int end) {
            isLiteral = false;
            return end;
        }
    }

    /**
     * A vendor without settings.
     */
    enum None {
    }

    /**
     * MySQL. Settings as in sql_mode, both off by default: ANSI_QUOTES makes "" an identifier,
     * NO_BACKSLASH_ESCAPES stops backslash escapes in strings.
     */
    static final class MySql extends SQLSyntaxVerifier<MySql.Mode> {
        enum Mode { ANSI_QUOTES, NO_BACKSLASH_ESCAPES }

        MySql(Map<String, String> settings) {
            // options starts empty, so by default '' and "" are both strings with backslash
            // escapes.
            super(DatabaseVendor.MYSQL, false, Mode.class, EnumSet.noneOf(Mode.class), settings);
        }

        @Override
        int scanVendorToken(String s, int i, Token t) {
            char c = s.charAt(i);
            // With ANSI_QUOTES on, a double quote falls through to the common rules and becomes a
            // quoted identifier without escapes.
            if (c == '\'' || c == '"' && !options.contains(Mode.ANSI_QUOTES)) {
                return quoted(s, i, c, !options.contains(Mode.NO_BACKSLASH_ESCAPES), t);
            } else if (c == '`') {
                return quoted(s, i, c, false, t);
            } else if (c == '#') {
                return lineComment(s, i, t);
            } else if (s.startsWith("--", i)) {
                // A comment only before a space or control character.
                return i + 2 == s.length() || s.charAt(i + 2) <= ' ' ? lineComment(s, i, t) : t.other(i + 1);
            } else if (s.startsWith("/*!", i)) {
                // The body of /*!version ... */ is read as SQL.
                int j = i + 3;
                while (j < s.length() && isDigit(s.charAt(j))) {
                    j++;
                }
                t.inExecutableComment = true;
                return t.other(j);
            } else if (t.inExecutableComment && s.startsWith("*/", i)) {
                t.inExecutableComment = false;
                return t.other(i + 2);
            }
            return -1;
        }
    }

    /**
     * PostgreSQL: E'' strings with backslash escapes, $tag$ strings, nested comments. With the
     * STANDARD_CONFORMING_STRINGS setting off (it is on by default) backslashes escape in '' too.
     */
    static final class PostgreSql extends SQLSyntaxVerifier<PostgreSql.Mode> {
        enum Mode { STANDARD_CONFORMING_STRINGS }

        PostgreSql(Map<String, String> settings) {
            super(DatabaseVendor.POSTGRESQL, true, Mode.class, EnumSet.of(Mode.STANDARD_CONFORMING_STRINGS), settings);
        }

        @Override
        int scanVendorToken(String s, int i, Token t) {
            char c = s.charAt(i);
            // With the setting on, '' falls to the common rules: no backslash escapes, only the
            // doubled quote.
            if (c == '\'' && !options.contains(Mode.STANDARD_CONFORMING_STRINGS)) {
                return quoted(s, i, c, true, t);
            } else if ((c | 0x20) == 'e' && s.startsWith("'", i + 1)) {
                // The body starts after the quote while the token starts at the E, so a tainted
                // E'..' still matches the whole token.
                return quoted(s, i + 1, '\'', true, t);
            } else if (c == '$') {
                // The tag is empty or an identifier; $1 is a parameter.
                int j = i + 1;
                // Digits are allowed only after the first tag char, so $1 finds no tag and falls
                // through, giving $ and then the number 1.
                while (j < s.length() && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '_' || j > i + 1 && isDigit(s.charAt(j)))) {
                    j++;
                }
                if (j < s.length() && s.charAt(j) == '$') {
                    String tag = s.substring(i, j + 1);
                    int close = s.indexOf(tag, j + 1);
                    // In $fn$ x $fn$ the tag is $fn$, the body lies between the two tags and the
                    // token ends after the second; with no closing tag the rest of the SQL is one
                    // non-literal token.
                    return close < 0 ? t.other(s.length()) : t.literal(j + 1, close, close + tag.length());
                }
            }
            return -1;
        }
    }

    /**
     * Oracle: q'x...x' strings (also after N), where [ { < ( close with ] } > ).
     */
    static final class Oracle extends SQLSyntaxVerifier<None> {
        Oracle(Map<String, String> settings) {
            super(DatabaseVendor.ORACLE, false, None.class, EnumSet.noneOf(None.class), settings);
        }

        @Override
        int scanVendorToken(String s, int i, Token t) {
            // q steps past a leading N or n, so Nq'[..]' and q'[..]' read alike; the q + 2 bound
            // keeps the delimiter in range.
            int q = (s.charAt(i) | 0x20) == 'n' ? i + 1 : i;
            if (q + 2 < s.length() && (s.charAt(q) | 0x20) == 'q' && s.charAt(q + 1) == '\'') {
                char open = s.charAt(q + 2);
                int pair = "[{<(".indexOf(open);
                // The close is the paired bracket or the delimiter itself, then a quote: q'[it's]'
                // ends at ]' with body it's, and q'!a!' ends at !'.
                int close = s.indexOf((pair < 0 ? open : "]}>)".charAt(pair)) + "'", q + 3);
                return close < 0 ? t.other(s.length()) : t.literal(q + 3, close, close + 2);
            }
            return -1;
        }
    }

    /**
     * SQL Server: [identifiers] with ]] inside, and nested comments.
     */
    static final class SqlServer extends SQLSyntaxVerifier<None> {
        SqlServer(Map<String, String> settings) {
            super(DatabaseVendor.SQLSERVER, true, None.class, EnumSet.noneOf(None.class), settings);
        }

        @Override
        int scanVendorToken(String s, int i, Token t) {
            // A [ starts an identifier closed by ], with ]] standing for one ], the same doubling
            // rule as ANSI quotes.
            return s.charAt(i) == '[' ? quoted(s, i, ']', false, t) : -1;
        }
    }

    /**
     * The common rules alone.
     */
    static final class Ansi extends SQLSyntaxVerifier<None> {
        Ansi(DatabaseVendor vendor, Map<String, String> settings) {
            super(vendor, false, None.class, EnumSet.noneOf(None.class), settings);
        }
    }

    public static class SyntaxVerifierFactory {
        /**
         * Bad settings give IllegalArgumentException.
         */
        public static SQLSyntaxVerifier<?> getSyntaxVerifier(DatabaseVendor vendor, Map<String, String> settings) {
            switch (vendor) {
                case MYSQL:
                    return new MySql(settings);
                case POSTGRESQL:
                    return new PostgreSql(settings);
                case ORACLE:
                    return new Oracle(settings);
                case SQLSERVER:
                    return new SqlServer(settings);
                default:
                    return new Ansi(vendor, settings);
            }
        }
    }
}
