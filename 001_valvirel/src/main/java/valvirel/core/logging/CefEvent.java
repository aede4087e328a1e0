/*
 * Builds one CEF event record: header fields are fixed at construction, and key=value extensions
 * follow in the order they were added. The record is serialized with CEF escaping into a
 * StringBuilder and handed to LogService on commit. Every constructor sets the headers and then
 * adds the mandatory extensions, so those always come first in the output. Callers add further
 * extensions through addExtension, which drops null pairs and keys the redaction filter rejects.
 * getSyslogPriority maps the severity to a syslog priority number.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import drlvm.unsafe.Inaccessible;

import java.util.Date;

import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;

@Inaccessible
public class CefEvent {

    /**
     * Syslog facility code 1 shifted past the three severity bits, i.e. 8; getSyslogPriority ORs a
     * level into the low bits.
     */
    private static final int SYSLOG_FACILITY_PART = 1 << 3;
    
    private static final CefRedaction CEF_REDACTION = CefRedaction.getInstance();
    
    private final String deviceVendor; // CEF HEADER
    private final String deviceProduct; // CEF HEADER
    private final String deviceVersion; // CEF HEADER
    private final String deviceEventClassId; // CEF HEADER

    private final CefEventType cefEventType; // (textual description of) EVENT CLASS ID

    private final CefSeverity severity; // CEF HEADER

    // NB: the extensions CEF part
    private CEFExtension extensions; // circular list, head is the most recently added

    // our computing of the hashCode
    private int hashCode; // memoized on first hashCode() call

    /**
     * When true, commit sends only to local services; only the deprecated constructor, and the
     * rule-based one through it, can set it.
     */
    private final boolean isAboveLimit;

    /**
     * A null severity becomes UNKNOWN; the four strings are stored as given, and hashCode and
     * write need them non-null.
     */
    public CefEvent(String deviceVendor, String deviceProduct, String deviceVersion, String deviceEventClassId, CefEventType cefEventType, CefSeverity severity) {
        this.deviceVendor = deviceVendor;
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.isAboveLimit = false;

        this.deviceEventClassId = deviceEventClassId;
        this.cefEventType = cefEventType;
        this.severity = severity != null ? severity : CefSeverity.UNKNOWN;

        // Done last so the mandatory extensions are the first ones added and thus the first
        // serialized.
        addMandatoryExtensions();
    }
    /**
     * Use constructor {@link #CefEvent(String, String, String, String, CefEventType, CefSeverity)}
     */
    @Deprecated
    public CefEvent(String vendor, String product, String version, boolean isAboveLimit, String eventClassId, CefEventType cefEventType, CefSeverity severity, String appVersion) {
        // Fills missing names: product falls back to vendor, then to "Unknown App", and vendor
        // then falls back to product, so neither is null afterwards; e.g. (null, null) gives
        // "Unknown App" for both.
        if (product == null) {
            product = vendor != null ? vendor : "Unknown App";
        }
        this.deviceVendor = vendor != null ? vendor : product;
        this.deviceProduct = product;
        this.deviceVersion = version;
        this.isAboveLimit = isAboveLimit;

        this.deviceEventClassId = eventClassId != null ? eventClassId : "Unknown Rule";
        this.cefEventType = cefEventType;
        this.severity = severity != null ? severity : CefSeverity.UNKNOWN;

        addMandatoryExtensions();
        // appVersion goes through addExtension, so unlike the mandatory extensions the redaction
        // filter can still drop it.
        if (appVersion != null) {
        	addExtension(Extensions.APP_VERSION, appVersion);
        }
    }

    /**
     * Uses the app name as both vendor and product and the rule name as event class id; each value
     * is converted with toString, so app name, required version, app version and rule name must be
     * non-null.
     */
    public CefEvent(ArmrRule rule, CefEventType cefEventType, CefSeverity severity, boolean isAboveLimit) {
        this(rule.getApp().getAppName().toString(), rule.getApp().getAppName().toString(), rule.getApp().getRequiredVersion().toString(), isAboveLimit, rule.getRuleName().toString(), cefEventType, severity, rule.getApp().getAppVersion().toString());
    }

    /**
     * Uses addExtension0, which skips the redaction check, so these keys are written whenever
     * present; the timestamp is the construction time.
     */
    private void addMandatoryExtensions() {
        addExtension0(Extensions.EVENT_TRIGGERED_TIME, LogService.getThreadSafeDateFormatter("MMM dd yyyy HH:mm:ss.SSS Z").format(new Date()));

        // The hostname is omitted entirely when unknown rather than written as a placeholder.
        if (!OSInfo.isUnknownHostName()) {
            addExtension0(Extensions.DEVICE_HOSTNAME, OSInfo.getHostName());
        }

        addExtension0(Extensions.PROCESS_ID, OSInfo.getProcessID());

        // Node id and agent name are added only when the user set the matching flag, not for
        // default flag values.
        if (Flag.isSpecifiedByUser("com.obnonex.NodeId")) {
            addExtension0(Extensions.NODE_ID, Flag.getValue("com.obnonex.NodeId"));
        }
        if (Flag.isSpecifiedByUser("com.obnonex.agent.name")) {
            addExtension0(Extensions.AGENT_NAME, Flag.getValue("com.obnonex.agent.name"));
        }
    }

    /**
     * Silently ignores a null key or value and any key the redaction filter rejects; keys are not
     * deduplicated, so adding one key twice writes it twice.
     */
    public void addExtension(String key, String value) {
        if (key == null || value == null) return;
        if(! CEF_REDACTION.isAllowed(key)){
            return;
        }
        addExtension0(key, value);
    }

    /**
     * Splices the new node between the current head and its prev, which is the oldest node, and
     * makes it the head. E.g. after adding a, b, c the head is c, c.prev is a, a.prev is b and
     * b.prev is c, so walking prev from head.prev gives a, b, c.
     */
    private void addExtension0(String key, String value) {
        CEFExtension cefExtension = new CEFExtension(key, value);
        if (extensions != null) {
            cefExtension.next = extensions;
            cefExtension.prev = extensions.prev;
            extensions.prev.next = cefExtension;
            extensions.prev = cefExtension;
        }
        extensions = cefExtension;
    }

    @Override
    public int hashCode() {
        // Sums the hash codes of the six header fields and caches the sum; extensions take no
        // part. A sum of exactly 0 is not cached and is recomputed, with the same result, on each
        // call.
        int result = this.hashCode;
        if (result == 0) {
            result += deviceVendor.hashCode();
            result += deviceProduct.hashCode();
            result += deviceVersion.hashCode();
            result += deviceEventClassId.hashCode();
            result += cefEventType.hashCode();
            result += severity.hashCode();
            hashCode = result;
        }
        return result;
    }

    public void commit() {
        // Above-limit events still reach local services; only the send to all services is skipped.
        if (this.isAboveLimit) {
            LogService.sendEventToLocalServices(this);
        } else {
            LogService.sendEventToAllServices(this);
        }
    }

    private void write(StringBuilder target) {
        // Fixed prefix with CEF version 0; the device vendor is written directly after it, in the
        // same header field.
        target.append("CEF:0|ARMR:");
        writeCEFHeader(target, deviceVendor);
        writeCEFHeader(target, deviceProduct);
        writeCEFHeader(target, deviceVersion);
        writeCEFHeader(target, deviceEventClassId);
        // Each header is escaped and ended with '|', so the severity label is followed by the '|'
        // that opens the extension part.
        writeCEFHeader(target, cefEventType.getName());
        writeCEFHeader(target, severity.getLabel());

        CEFExtension itToHead = extensions;
        if (itToHead != null) {
            CEFExtension extension = itToHead.prev; // go to the tail and go backwards to keep the deterministic serialization order
            // The separator is empty before the first pair and a single space afterwards, giving
            // "k1=v1 k2=v2".
            String sep = "";
            do {
                target.append(sep);
                writeCEFExtName(target, extension.getName());
                writeCEFExtValue(target, extension.getValue());
                extension = extension.prev;
                sep = " ";
            } while (extension != itToHead.prev);
        }
    }

    /**
     * Escapes backslash before pipe so the backslashes added for pipes are not doubled; e.g. a|b\c
     * becomes a\|b\\c|.
     */
    private void writeCEFHeader(StringBuilder target, String cefHeader) {
        target.append(
                cefHeader.replace("\\", "\\\\").replace("|", "\\|")
        ).append('|');
    }

    /**
     * Drops each whitespace character, escapes backslash and '=', then appends '='; e.g. "my
     * key=x" becomes mykey\=x=.
     */
    private void writeCEFExtName(StringBuilder target, Object extName) {
        String extNameString = String.valueOf(extName);
        int length = extNameString.length();
        int i = 0;
        while (i < length) {
            char c = extNameString.charAt(i);
            if (!Character.isWhitespace(c)) {
                if (c == '\\' || c == '=') {
                    target.append('\\');
                }
                target.append(c);
            }
            i++;
        }
        target.append('=');
    }

    /**
     * Backslash is escaped first, then '=', newline and carriage return, so a multi-line value
     * stays on one line; pipes and spaces are left as they are.
     */
    private void writeCEFExtValue(StringBuilder target, Object extValue) {
        target.append(
                String.valueOf(extValue).replace("\\", "\\\\").replace("=", "\\=").replace("\n", "\\n").replace("\r", "\\r")
        );
    }

    /**
     * The result is 8 plus the level: LOW 14, MEDIUM 12, HIGH 10, VERY_HIGH 9, UNKNOWN 13; any
     * other severity constant throws IllegalStateException.
     */
    public int getSyslogPriority() {
        // syslog priority = facility part | syslog severity level
        switch (severity) {
            case LOW: return SYSLOG_FACILITY_PART | 6;
            case MEDIUM: return SYSLOG_FACILITY_PART | 4;
            case HIGH: return SYSLOG_FACILITY_PART | 2;
            case VERY_HIGH: return SYSLOG_FACILITY_PART | 1;
            case UNKNOWN: return SYSLOG_FACILITY_PART | 5;
            default:
                throw new IllegalStateException("unsupported severity " + severity.getLabel());
        }
    }

    // PackagePrivate
    StringBuilder write(int capacity) {
        // The capacity only presizes the builder; longer output still grows it.
        StringBuilder sb = new StringBuilder(capacity);
        write(sb);
        return sb;
    }
}
