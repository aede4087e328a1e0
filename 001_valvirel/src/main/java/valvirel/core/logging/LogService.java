/*
 * Renders security events as text and writes each one behind a syslog-style header to the file
 * logger, also forwarding it to the management console when the controller flag is set. Both send
 * methods render the event with write(DEFAULT_BUFFER_SIZE), build a header from the event's syslog
 * priority, and pass header and text to FileSystemLogger.log; only sendEventToAllServices also
 * contacts the console. The header is built for each event, so it carries the current time, host
 * name and process id at the moment of sending.
 */
package valvirel.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;

public final class LogService {
    
    private static int SYSLOG_FORMAT_VERSION = 1;
    private static final int DEFAULT_BUFFER_SIZE = 1000;
    /**
     * Read once when the class loads, so a later change to the flag does not change where events
     * go.
     */
    private static final boolean IS_CONTROLLER_PRESENT = Flag.getBoolean("com.obnonex.ControllerPresent");
    
    /**
     * Builds a new formatter on every call, so no formatter instance is shared between callers;
     * Locale.US keeps digits and separators the same whatever the default locale is.
     */
    public static SimpleDateFormat getThreadSafeDateFormatter(String format) {
        return new SimpleDateFormat(format, Locale.US);
    }

    /**
     * Format date string for Syslog.
     * A zero offset is written as "Z", any other offset as "+hh:mm" / "-hh:mm".
     * @param date Date to format
     * @return a String representation of the date, example: 2013-06-12T16:51:08.395Z
     */
    static String getSyslogFormattedDate(Date date) {
        // The 'Z' pattern letter writes the offset as four digits with a sign, e.g.
        // "2013-06-12T18:51:08.395+0200".
        StringBuilder result = new StringBuilder(getThreadSafeDateFormatter("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date));
        int indexOfPlusZero = result.lastIndexOf("+0000");
        if (indexOfPlusZero == -1) {
            indexOfPlusZero = result.lastIndexOf("-0000");
        }
        // A "+0000" or "-0000" offset is replaced by the single letter "Z"; other offsets fall
        // through to getting a colon.
        if (indexOfPlusZero != -1) {
            result.replace(indexOfPlusZero, indexOfPlusZero + 5, "Z");
        } else {
            // The offset sign is the last '+' in the text, or else the last '-', which lies after
            // the dashes of the date; inserting at sign + 3 turns "+0200" into "+02:00".
            int signIndex = result.lastIndexOf("+");
            if (signIndex == -1) {
                signIndex = result.lastIndexOf("-");
            }
            if (signIndex != -1) {
                result.insert(signIndex + 3, ":");
            }
        }
        return result.toString();
    }

    /**
     * The header is "<priority>", the version 1, the timestamp, the host name (or '-' when
     * unknown), "java", the process id and two '-' placeholders, each followed by a space, e.g.
     * "<14>1 2013-06-12T16:51:08.395Z host java 1234 - - ".
     */
    private static String createSyslogPrefix(int priority) {
        return (new StringBuilder(DEFAULT_BUFFER_SIZE))
                .append("<" + priority + ">")
                .append(SYSLOG_FORMAT_VERSION)
                .append(' ')
                .append(getSyslogFormattedDate(new Date()))
                .append(' ')
                .append(OSInfo.isUnknownHostName() ? Character.valueOf('-') : OSInfo.getHostName())
                .append(' ')
                .append("java")
                .append(' ')
                .append(OSInfo.getProcessID())
                .append(' ')
                .append('-')
                .append(' ')
                .append('-')
                .append(' ').toString();
    }

    static void sendEventToAllServices(CefEvent event) {
        // The event is rendered once, and the same text goes to both the console and the file log.
        String message = event.write(DEFAULT_BUFFER_SIZE).toString();
        if (IS_CONTROLLER_PRESENT) {
            // Console delivery only happens when the flag was set at class load; the file log
            // below is written in every case.
            ManagementConsoleLogger.getInstance().triggerSecurityEvent(message);
        }
        FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);
    }

    public static void sendEventToLocalServices(CefEvent event) {
        String message = event.write(DEFAULT_BUFFER_SIZE).toString();
        FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);
    }
}
