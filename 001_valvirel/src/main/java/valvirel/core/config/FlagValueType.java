/*
 * Flag value kinds; ConsoleLogger prints each name lower-cased in the Type column.
 */
package valvirel.core.config;

/**
 * The kinds of values a flag takes, as shown in the option tables of the console.
 */
public enum FlagValueType {
    BOOLEAN, INTEGER, STRING
}
