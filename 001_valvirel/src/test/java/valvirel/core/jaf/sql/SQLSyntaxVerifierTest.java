/*
 * Tests of SQLSyntaxVerifier per DatabaseVendor. verify builds before + input + after with only
 * the input tainted, and asks the vendor's verifier, built from optional settings, whether tainted
 * text changes the query's structure. Null means clean; otherwise a TaintedParamInfo describes the
 * tainted part. Cases cover each vendor's string, identifier and comment syntax and the settings
 * that change it.
 */
package valvirel.core.jaf.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

class SQLSyntaxVerifierTest {
    private static final TaintData TAINT = new TaintData(TaintSource.SERVLET, TaintDescription.EMPTY);
    private static final Map<String, String> NONE = Collections.emptyMap();

    /** Verifies before + input + after with the input tainted. */
    private static TaintedParamInfo verify(DatabaseVendor vendor, Map<String, String> settings, String before, String input, String after) {
        String sql = before + input + after;
        TaintData[] taint = new TaintData[sql.length()];
        // Example: before "SELECT * FROM u WHERE id=" is 25 characters, so input "42" taints
        // indices 25 and 26 only.
        Arrays.fill(taint, before.length(), before.length() + input.length(), TAINT);
        return SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, settings).verify(sql, taint);
    }

    private static TaintedParamInfo verify(DatabaseVendor vendor, String before, String input, String after) {
        return verify(vendor, NONE, before, input, after);
    }

    private static void assertClean(DatabaseVendor vendor, String before, String input, String after) {
        assertNull(verify(vendor, before, input, after), input);
    }

    private static void assertInjection(DatabaseVendor vendor, String before, String input, String after) {
        assertNotNull(verify(vendor, before, input, after), input);
    }

    @Test
    void inputInsideStringIsCleanEverywhere() {
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            // Input that stays inside one literal is clean for every vendor, even with doubled
            // quotes and comment marks. A tainted number, or a whole quoted literal, is clean too.
            assertClean(vendor, "SELECT * FROM u WHERE n='", "O''Brien -- /* # ;", "'");
            assertClean(vendor, "SELECT * FROM u WHERE id=", "42", "");
            assertClean(vendor, "SELECT * FROM u WHERE n=", "'whole literal'", "");
            // fromParameter maps each vendor's toString back to that vendor.
            assertEquals(vendor, DatabaseVendor.fromParameter(vendor.toString()));
        }
    }

    @Test
    void breakingOutIsFlaggedEverywhere() {
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            // Closing the string and adding an OR is flagged for every vendor.
            TaintedParamInfo info = verify(vendor, NONE, "SELECT * FROM u WHERE n='", "' OR '1'='1", "'");
            // The info holds just the tainted text and its 11 taint entries, index 10 being the
            // last tainted character.
            assertEquals("' OR '1'='1", info.getTaintedParam());
            assertEquals(TAINT, info.getTaintData()[10]);
            assertEquals(11, info.getTaintData().length);
            assertInjection(vendor, "SELECT * FROM u WHERE n='", "admin'-- ", "' AND p='x'");
            assertInjection(vendor, "SELECT * FROM u WHERE n='", "x'/*", "'*/");
            // A statement separator and an added condition are flagged as well.
            assertInjection(vendor, "SELECT * FROM u WHERE id=", "1; DROP TABLE u", "");
            assertInjection(vendor, "SELECT * FROM u WHERE id=", "1 OR 1=1", "");
            // A tainted bare identifier after ORDER BY is flagged, as is a string left open at the
            // end.
            assertInjection(vendor, "SELECT * FROM u ORDER BY ", "name", "");
            assertInjection(vendor, "SELECT * FROM u WHERE n='", "x", ""); // string not closed
        }
        // Checked for MYSQL only: a number with an exponent running straight into UNION.
        assertInjection(DatabaseVendor.MYSQL, "SELECT * FROM u WHERE id=", "1e0UNION SELECT 1", "");
    }

    @Test
    void mysqlBackslashesAndDoubleQuotes() {
        // MYSQL takes backslash as an escape by default, so \' stays inside the string and the
        // input is clean. Backticks quote identifiers, and closing one from the input is flagged.
        assertClean(DatabaseVendor.MYSQL, "SELECT * FROM u WHERE n='", "x\\' OR 1=1 -- ", "'");
        assertClean(DatabaseVendor.MYSQL, "SELECT * FROM u WHERE n=\"", "x\\\" OR 1=1 -- ", "\"");
        assertClean(DatabaseVendor.MYSQL, "SELECT `", "my col", "` FROM u");
        assertInjection(DatabaseVendor.MYSQL, "SELECT `", "a` FROM u; --", "`");
        // no_backslash_escapes turns that escape off, and the same input is flagged. With
        // ANSI_QUOTES, the double-quoted input is flagged as well. Keys and the value TRUE are
        // accepted in either case.
        Map<String, String> noBackslash = Collections.singletonMap("no_backslash_escapes", "true");
        assertNotNull(verify(DatabaseVendor.MYSQL, noBackslash, "SELECT * FROM u WHERE n='", "x\\' OR 1=1 -- ", "'"));
        Map<String, String> ansiQuotes = Collections.singletonMap("ANSI_QUOTES", "TRUE");
        assertNotNull(verify(DatabaseVendor.MYSQL, ansiQuotes, "SELECT * FROM u WHERE n=\"", "x\\\" OR 1=1 -- ", "\""));
        // Other vendors end the string at \'.
        assertInjection(DatabaseVendor.ORACLE, "SELECT * FROM u WHERE n='", "x\\' OR 1=1 -- ", "'");
        assertInjection(DatabaseVendor.SQLSERVER, "SELECT * FROM u WHERE n='", "x\\' OR 1=1 -- ", "'");
    }

    @Test
    void mysqlComments() {
        // '#' and "-- " start comments, so the quote in them opens no string.
        assertClean(DatabaseVendor.MYSQL, "SELECT 1 # it's\n, '", "x", "'");
        assertClean(DatabaseVendor.MYSQL, "SELECT 1 -- it's\n, '", "x", "'");
        // DB2 has no # comment, so the quote inside it opens a string.
        assertInjection(DatabaseVendor.DB2, "SELECT 1 # it's\n, '", "x", "'");
        // "--" without a space is no comment in MySQL: the quote opens a string.
        assertInjection(DatabaseVendor.MYSQL, "SELECT 1 --it's\n, '", "x", "'");
        // The body of /*! */ is SQL, so its quotes count.
        assertClean(DatabaseVendor.MYSQL, "SELECT 1 /*!50000 , '", "x", "' */");
        assertInjection(DatabaseVendor.MYSQL, "SELECT 1 /* , '", "x", "' */");
    }

    @Test
    void postgresqlQuoting() {
        // Dollar quoting, with or without a tag, holds a quote; closing the tag from the input is
        // flagged.
        assertClean(DatabaseVendor.POSTGRESQL, "SELECT $q$", "it's", "$q$");
        assertClean(DatabaseVendor.POSTGRESQL, "SELECT $$", "it's", "$$");
        assertInjection(DatabaseVendor.POSTGRESQL, "SELECT $q$", "$q$; DROP TABLE t; --", "$q$");
        // The E prefix makes backslash an escape, while a plain literal does not, unless
        // standard_conforming_strings is false.
        assertClean(DatabaseVendor.POSTGRESQL, "SELECT E'", "x\\' OR 1=1 -- ", "'");
        assertInjection(DatabaseVendor.POSTGRESQL, "SELECT '", "x\\' OR 1=1 -- ", "'");
        Map<String, String> oldStrings = Collections.singletonMap("standard_conforming_strings", "false");
        assertNull(verify(DatabaseVendor.POSTGRESQL, oldStrings, "SELECT '", "x\\' OR 1=1 -- ", "'"));
        // A tainted $1 placeholder is flagged.
        assertInjection(DatabaseVendor.POSTGRESQL, "SELECT * FROM t WHERE id=$1 AND n=", "$1", "");
        // Nested comments: the quote stays inside the comment.
        assertClean(DatabaseVendor.POSTGRESQL, "SELECT 1 /* a /* b */ ' */, '", "x", "'");
        assertInjection(DatabaseVendor.DB2, "SELECT 1 /* a /* b */ ' */, '", "x", "'");
    }

    @Test
    void oracleQuoting() {
        // q-quoting with [ ] or any delimiter, such as !, holds quotes, and input that closes the
        // delimiter early is flagged. N-prefixed literals follow the plain quote rule, and double
        // quotes enclose an identifier.
        assertClean(DatabaseVendor.ORACLE, "SELECT q'[", "it's", "]' FROM dual");
        assertClean(DatabaseVendor.ORACLE, "SELECT nQ'!", "it's ]'", "!' FROM dual");
        assertInjection(DatabaseVendor.ORACLE, "SELECT q'[", "]' || (SELECT pw FROM u) || q'[", "]' FROM dual");
        assertClean(DatabaseVendor.ORACLE, "SELECT N'", "x", "' FROM dual");
        assertInjection(DatabaseVendor.ORACLE, "SELECT N'", "x' OR 1=1 --", "' FROM dual");
        assertClean(DatabaseVendor.ORACLE, "SELECT \"", "My Col", "\" FROM t");
    }

    @Test
    void sqlServerQuoting() {
        // Brackets quote identifiers and ]] escapes a bracket. SQLSERVER nests block comments, and
        // a WAITFOR after a closed string is flagged.
        assertClean(DatabaseVendor.SQLSERVER, "SELECT [", "my ]] col", "] FROM t");
        assertInjection(DatabaseVendor.SQLSERVER, "SELECT [", "a] FROM t; DROP TABLE t --", "] FROM t");
        assertClean(DatabaseVendor.SQLSERVER, "SELECT N'", "x", "'");
        assertClean(DatabaseVendor.SQLSERVER, "SELECT 1 /* a /* b */ ' */, '", "x", "'");
        assertInjection(DatabaseVendor.SQLSERVER, "SELECT 1, '", "x';WAITFOR DELAY '0:0:5'--", "'");
    }

    @Test
    void badSettingsAreRejected() {
        // A value like yes, an unknown mode, and a MYSQL mode given to another vendor all throw
        // IllegalArgumentException. fromParameter returns null for an unknown name.
        assertThrows(IllegalArgumentException.class, () -> SQLSyntaxVerifier.SyntaxVerifierFactory
                .getSyntaxVerifier(DatabaseVendor.MYSQL, Collections.singletonMap("ANSI_QUOTES", "yes")));
        assertThrows(IllegalArgumentException.class, () -> SQLSyntaxVerifier.SyntaxVerifierFactory
                .getSyntaxVerifier(DatabaseVendor.MYSQL, Collections.singletonMap("NO_SUCH_MODE", "true")));
        assertThrows(IllegalArgumentException.class, () -> SQLSyntaxVerifier.SyntaxVerifierFactory
                .getSyntaxVerifier(DatabaseVendor.ORACLE, Collections.singletonMap("ANSI_QUOTES", "true")));
        assertNull(DatabaseVendor.fromParameter("any"));
    }
}
