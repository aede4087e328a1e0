/*
 * Holds one log configuration entry read from the log XML file, with a getter and setter for each
 * setting. getUserDefinedLogConfigFromXml loads every entry through LogConfigXmlLoader and picks
 * the first whose log file type is SECURITYLOG. It resolves that entry's file name against the XML
 * file's directory and returns it, or null if no entry fits or the file is invalid.
 */
package valvirel.core.logging;

import java.io.File;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.env.KeepClassMember;

class LogConfigXmlImpl extends LogConfig {
    /**
     * Property names of the XML settings, spelled like the fields below.
     */
    static final String FILENAME_PROPERTY = "fileName";
    static final String LOG_FILE_TYPE_PROPERTY = "logFile";
    static final String REMOTE_HOST_PROPERTY = "remoteHost";
    static final String MAX_FILE_SIZE_PROPERTY = "maxFileSize";
    static final String MAX_BACKUP_INDEX_PROPERTY = "maxBackupIndex";
    static final String ROTATE_DAILY_PROPERTY = "rotateDaily";

    @KeepClassMember
    private LogFileType logFile;

    @KeepClassMember
    private String fileName;

    @KeepClassMember
    private LogMode logMode;

    @KeepClassMember
    private String remoteHost;

    @KeepClassMember
    private String maxFileSize;

    @KeepClassMember
    private String maxBackupIndex;

    @KeepClassMember
    private String rotateDaily;

    /**
     * Only the first SECURITYLOG entry is used and later ones are ignored; an invalid file becomes
     * a console warning and a null result.
     */
    static LogConfigXmlImpl getUserDefinedLogConfigFromXml(String logXmlPath) {
        try {
            List<LogConfigXmlImpl> xmlLogConfigs = LogConfigXmlLoader.loadLogConfig(logXmlPath);
            for (LogConfigXmlImpl logConfig : xmlLogConfigs) {
                if (LogFileType.SECURITYLOG.equals(logConfig.getLogFile())) {
                    logConfig.makeLocalFilePathAbsolute(logXmlPath);
                    return logConfig;
                }
            }
        } catch (InvalidLogPropertyFileException e) {
            ConsoleLogger.warning(Messages.loggingXMLConfigInvalid(e.getMessage()));
        }
        return null;
    }

    @Override
    public String getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(String maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    @Override
    public Integer getMaxBackupIndexValidOrNull() {
        // Integer.parseInt does not trim, so "5" gives 5 while " 5" or "five" give null; a null
        // value stays null.
        if (maxBackupIndex == null) return null;

        try {
            return Integer.parseInt(maxBackupIndex);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public void setMaxBackupIndex(String maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    @Override
    public String getRotateDaily() {
        return rotateDaily;
    }

    public void setRotateDaily(String rotateDaily) {
        this.rotateDaily = rotateDaily;
    }

    @Override
    public LogFileType getLogFile() {
        return logFile;
    }

    public void setLogFile(LogFileType logFile) {
        this.logFile = logFile;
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
    public final void setLogMode(LogMode logMode) {
        this.logMode = logMode;
    }

    @Override
    public LogMode getLogMode() {
        return logMode;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    /**
     * A relative name is resolved against the XML file's directory, e.g. /opt/conf/log.xml with
     * logs/sec.log gives /opt/conf/logs/sec.log. Absolute names and a null name are left
     * unchanged, and an XML path with no parent resolves the name against the working directory.
     */
    public void makeLocalFilePathAbsolute(String logXmlPath) {
        if (getFileName() == null) return;
        File filePath = new File(getFileName());
        if (!filePath.isAbsolute()) {
            String absoluteDirectory = new File(logXmlPath).getParent();
            setFileName(new File(absoluteDirectory, filePath.getPath()).getAbsolutePath());
        }
    }
}
