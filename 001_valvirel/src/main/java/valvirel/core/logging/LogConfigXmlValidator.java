/*
 * Validates logging configurations. validate checks each XML entry for its log type and then the
 * shared value rules, stopping at the first error. findInvalidValue and parseFileSize are static,
 * so the flag-based config and FileSystemLogger reuse them.
 */
package valvirel.core.logging;

import java.util.List;

/**
 * Checks the entries read from the XML file; LogConfigPropsImpl uses the same value checks.
 */
final class LogConfigXmlValidator {

    void validate(List<LogConfigXmlImpl> logConfigs) throws InvalidLogPropertyFileException {
        for (LogConfigXmlImpl logConfig : logConfigs) {
            String error = logConfig.getLogFile() == null ? "logFile is missing" : findInvalidValue(logConfig);
            if (error != null) {
                throw new InvalidLogPropertyFileException(error);
            }
        }
    }

    /**
     * The message for the first missing or invalid value, or null when all are valid. Only the
     * file name is required.
     */
    static String findInvalidValue(LogConfig logConfig) {
        if (logConfig.getFileName() == null || logConfig.getFileName().trim().length() == 0) {
            return "fileName is missing";
        }
        // Zero, negative or unparsable sizes are rejected, since parseFileSize gives -1 for them.
        if (logConfig.getMaxFileSize() != null && parseFileSize(logConfig.getMaxFileSize()) < 0) {
            return "maxFileSize is invalid: " + logConfig.getMaxFileSize();
        }
        if (logConfig.getMaxBackupIndex() != null
                && (logConfig.getMaxBackupIndexValidOrNull() == null || logConfig.getMaxBackupIndexValidOrNull() < 0)) {
            return "maxBackupIndex is invalid: " + logConfig.getMaxBackupIndex();
        }
        String rotateDaily = logConfig.getRotateDaily();
        if (rotateDaily != null && !"true".equalsIgnoreCase(rotateDaily) && !"false".equalsIgnoreCase(rotateDaily)) {
            return "rotateDaily is invalid: " + rotateDaily;
        }
        return null;
    }

    /**
     * Bytes for "500", "64KB", "10MB" or "1GB" (any case), -1 if the text is none of these.
     */
    static long parseFileSize(String size) {
        String s = size.trim().toUpperCase();
        long unit = 1;
        if (s.endsWith("KB")) {
            unit = 1L << 10;
        } else if (s.endsWith("MB")) {
            unit = 1L << 20;
        } else if (s.endsWith("GB")) {
            unit = 1L << 30;
        }
        // Only a recognized suffix is cut. "10 MB" becomes 10 times 1048576, while "2TB" keeps its
        // letters and fails to parse.
        if (unit > 1) {
            s = s.substring(0, s.length() - 2).trim();
        }
        try {
            long value = Long.parseLong(s);
            // Only positive counts are valid, so "0", "-5" and a bare "KB" all give -1.
            return value > 0 ? value * unit : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
