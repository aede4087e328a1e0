/*
 * Abstract log configuration with a factory that picks where settings come from. User-specified
 * properties win when they validate; otherwise the security-log entry of a log XML file is used,
 * and failing both the result is null.
 */
package valvirel.core.logging;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;

public abstract class LogConfig {
    /**
     * Invalid properties only print a warning and fall through to the XML source; null means
     * neither source gave a config.
     */
    static LogConfig chooseLogConfig(String logXmlPath) {
        LogConfigPropsImpl logConfig = new LogConfigPropsImpl();
        if (logConfig.arePropertiesSpecifiedByUser()) {
            try {
                logConfig.validate();
                return logConfig;
            } catch (InvalidLogPropertyException e) {
                ConsoleLogger.warning(Messages.loggingPropertiesAreInvalid(e.getMessage()));
            }
        }

        if (logXmlPath != null) {
            LogConfigXmlImpl userDefinedLogConfigFromXml = LogConfigXmlImpl.getUserDefinedLogConfigFromXml(logXmlPath);
            if (userDefinedLogConfigFromXml != null) {
                return userDefinedLogConfigFromXml;
            }
        }

        return null;
    }

    public abstract String getMaxFileSize();

    /**
     * Parsed form of getMaxBackupIndex, null when the value is absent or not an integer.
     */
    public abstract Integer getMaxBackupIndexValidOrNull();

    public abstract String getMaxBackupIndex();

    public abstract String getRotateDaily();

    public abstract LogFileType getLogFile();

    public abstract String getRemoteHost();

    @Deprecated
    public abstract void setFileName(String fileName);
    public abstract String getFileName();

    @Deprecated
    public abstract void setLogMode(LogMode logMode);
    public abstract LogMode getLogMode();
}
