/*
 * Which log a parsed XML entry applies to, set from its logFile attribute.
 */
package valvirel.core.logging;

/**
 * The log an XML logging entry configures.
 */
public enum LogFileType {
    SECURITYLOG,
    DEBUGLOG
}
