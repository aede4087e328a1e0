/*
 * Appends security events to one file. The stream, the bytes written, the day of the last write
 * and a failure flag are static state that only the synchronized log method changes. Each call
 * opens the file lazily and rolls it over by date or size if needed. It then writes and flushes
 * the line and counts its bytes.
 */
package valvirel.core.logging;

import drlvm.misc.VMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import valvirel.core.config.Flag;

/**
 * Appends the events to the security log file that LogConfig chooses, or to security.log in
 * ObnonexHome (else the working directory) when nothing is configured. The file rolls over when
 * the next line would pass maxFileSize (to .1 ... .maxBackupIndex, default 1) and, with
 * rotateDaily, when the date changes (to .yyyy-MM-dd).
 */
final class FileSystemLogger {

    private static final String DEFAULT_FILE_NAME = "security.log";
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    private static final File FILE;
    private static final long MAX_FILE_SIZE;
    private static final int MAX_BACKUP_INDEX;
    private static final boolean ROTATE_DAILY;

    static {
        LogConfig config = LogConfig.chooseLogConfig(Flag.getValue("com.obnonex.log.properties"));
        if (config != null) {
            FILE = new File(config.getFileName());
            // With no size set the value is -1, which turns size rollover off; "10MB" gives
            // 10485760 bytes.
            MAX_FILE_SIZE = config.getMaxFileSize() == null ? -1 : LogConfigXmlValidator.parseFileSize(config.getMaxFileSize());
            Integer backups = config.getMaxBackupIndexValidOrNull();
            MAX_BACKUP_INDEX = backups == null ? 1 : backups;
            ROTATE_DAILY = "true".equalsIgnoreCase(config.getRotateDaily());
        } else {
            FILE = new File(Flag.getValue("com.obnonex.ObnonexHome"), DEFAULT_FILE_NAME);
            MAX_FILE_SIZE = -1;
            MAX_BACKUP_INDEX = 1;
            ROTATE_DAILY = false;
        }
    }

    private static OutputStream out;
    private static long size;
    private static String day;
    private static boolean failed;

    private FileSystemLogger() {
    }

    /**
     * Writes one line; a write error is reported to the VM log once and the event is dropped.
     */
    static synchronized void log(String syslogPrefix, String cef) {
        // Encoded first so the size check uses the UTF-8 byte count, not characters.
        byte[] line = (syslogPrefix + cef + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        String today = LogService.getThreadSafeDateFormatter(DAY_FORMAT).format(new Date());
        try {
            if (out == null) {
                open();
            }
            // A new date moves the file to a name carrying the day of its last write; the size
            // check is then skipped, because the file is empty.
            if (ROTATE_DAILY && !today.equals(day)) {
                rollOver(new File(FILE.getPath() + "." + day));
            } else if (MAX_FILE_SIZE > 0 && size > 0 && size + line.length > MAX_FILE_SIZE) {
                rollOverBySize();
            }
            day = today;
            out.write(line);
            out.flush();
            size += line.length;
        } catch (IOException e) {
            if (!failed) {
                failed = true;
                VMLog.error("Cannot write the security log " + FILE + ": " + e);
            }
        }
    }

    private static void open() throws IOException {
        File dir = FILE.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        out = new FileOutputStream(FILE, true);
        size = FILE.length();
        // An existing file keeps counting toward the limit after a restart, and its modification
        // day decides the next daily rollover; an empty file gets null.
        day = FILE.length() > 0 ? LogService.getThreadSafeDateFormatter(DAY_FORMAT).format(new Date(FILE.lastModified())) : null;
    }

    private static void rollOverBySize() throws IOException {
        if (MAX_BACKUP_INDEX > 0) {
            new File(FILE.getPath() + "." + MAX_BACKUP_INDEX).delete();
            // With index 3, .3 is deleted, .2 becomes .3 and .1 becomes .2, so .1 is free for the
            // current file; index 0 keeps no copy.
            for (int i = MAX_BACKUP_INDEX - 1; i >= 1; i--) {
                new File(FILE.getPath() + "." + i).renameTo(new File(FILE.getPath() + "." + (i + 1)));
            }
            rollOver(new File(FILE.getPath() + ".1"));
        } else {
            rollOver(null);
        }
    }

    /**
     * Closes the file, moves it to the target (or drops it when the target is null) and starts an
     * empty one. A file with nothing in it is kept as it is.
     */
    private static void rollOver(File target) throws IOException {
        if (size > 0) {
            out.close();
            out = null;
            if (target != null) {
                target.delete();
            }
            // When there is no target or the rename fails, the file is emptied, so the size count
            // that restarts at zero matches it.
            if (target == null || !FILE.renameTo(target)) {
                new FileOutputStream(FILE).close();
            }
            open();
        }
    }
}
