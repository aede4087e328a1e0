/*
 * Labels how SQL reached the JDBC hook; verifyStatement takes it but reads every type the same
 * way.
 */
package valvirel.core.jaf.sql;

/**
 * How the JDBC hook received the SQL: run at once by a Statement, added to a batch, or prepared
 * by the Connection as a prepared or callable statement.
 */
public enum QueryType {
    STATEMENT, BATCH, PREPARED_STATEMENT, CALLABLE_STATEMENT
}
