/*
 * LogConfig built from single flags named by the log prefix plus the XML property names, so both
 * sources use the same keys. Every value is read when the object is built. validate parses the log
 * mode and then runs the shared value checks, so it must be called before getLogMode returns a
 * mode given by flag.
 */
package valvirel.core.logging;

import valvirel.core.config.Flag;

/**
 * The security log as given by the com.obnonex.log.* flags; these take precedence over the XML
 * file.
 */
class LogConfigPropsImpl extends LogConfig {
    private static final String PREFIX = "com.obnonex.log.";

    private String fileName = Flag.getValue(PREFIX + LogConfigXmlImpl.FILENAME_PROPERTY);
    private LogMode logMode;
    private final String remoteHost = Flag.getValue(PREFIX + LogConfigXmlImpl.REMOTE_HOST_PROPERTY);
    private final String maxFileSize = Flag.getValue(PREFIX + LogConfigXmlImpl.MAX_FILE_SIZE_PROPERTY);
    private final String maxBackupIndex = Flag.getValue(PREFIX + LogConfigXmlImpl.MAX_BACKUP_INDEX_PROPERTY);
    private final String rotateDaily = Flag.getValue(PREFIX + LogConfigXmlImpl.ROTATE_DAILY_PROPERTY);
    private final String logModeValue = Flag.getValue(PREFIX + "logMode");

    /**
     * True if any of the flags is set at all, even to an invalid value, which validate then
     * reports.
     */
    boolean arePropertiesSpecifiedByUser() {
        return fileName != null || remoteHost != null || maxFileSize != null || maxBackupIndex != null
                || rotateDaily != null || logModeValue != null;
    }

    void validate() throws InvalidLogPropertyException {
        if (logModeValue != null) {
            try {
                // Case and surrounding spaces are ignored, so " remote " selects REMOTE.
                logMode = LogMode.valueOf(logModeValue.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new InvalidLogPropertyException("logMode is invalid: " + logModeValue);
            }
        }
        // Setting any other flag without a file name fails here with "fileName is missing".
        String error = LogConfigXmlValidator.findInvalidValue(this);
        if (error != null) {
            throw new InvalidLogPropertyException(error);
        }
    }

    @Override
    public String getMaxFileSize() {
        return maxFileSize;
    }

    @Override
    public Integer getMaxBackupIndexValidOrNull() {
        try {
            // Unlike getMaxBackupIndex, this gives the parsed number, or null for an absent or
            // non-numeric value; " 3 " gives 3 and "x" gives null.
            return maxBackupIndex == null ? null : Integer.valueOf(maxBackupIndex.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String getMaxBackupIndex() {
        return maxBackupIndex;
    }

    @Override
    public String getRotateDaily() {
        return rotateDaily;
    }

    @Override
    public LogFileType getLogFile() {
        return LogFileType.SECURITYLOG;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setLogMode(LogMode logMode) {
        this.logMode = logMode;
    }

    @Override
    public LogMode getLogMode() {
        return logMode;
    }
}
