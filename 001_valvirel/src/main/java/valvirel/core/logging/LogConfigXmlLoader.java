/*
 * Reads log configuration entries from an XML file with a SAX parser whose external entity and DTD
 * loading are turned off, then runs LogConfigXmlValidator over the result. A null or empty path
 * yields an empty list. A path that is missing, is not a regular file or is unreadable throws
 * InvalidLogPropertyFileException. Parse failures are logged and yield an empty list.
 */
package valvirel.core.logging;

import drlvm.misc.VMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;

final class LogConfigXmlLoader {

    private static final String ERROR_MESSAGE_PREFIX = "Value of flag com.obnonex.log.properties is invalid.";

    private LogConfigXmlLoader() {
    }

    static List<LogConfigXmlImpl> loadLogConfig(String logXmlPath) throws InvalidLogPropertyFileException {

        // Validation runs even on the empty list returned after a parse error.
        if (hasValidPath(logXmlPath)) {
            List<LogConfigXmlImpl> logConfigFromXml = fromXmlFile(logXmlPath);

            LogConfigXmlValidator logConfigXmlValidator = new LogConfigXmlValidator();

            logConfigXmlValidator.validate(logConfigFromXml);

            return logConfigFromXml;

        } else {
            return Collections.emptyList();
        }

    }

    private static List<LogConfigXmlImpl> fromXmlFile(String logXmlPath) {
        FileInputStream in = null;
        try {
            // The handler is built for LogConfigXmlImpl, and the entries it collects are the
            // method's result.
            LoggingPropertiesParser parser =
                    new LoggingPropertiesParser("logProps", LogConfigXmlImpl.class);

            XMLReader xmlParser = XMLReaderFactory.createXMLReader();

            // do not resolve external entities or DTDs
            disableFeature(xmlParser, "http://xml.org/sax/features/external-general-entities");
            disableFeature(xmlParser, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(xmlParser, "http://apache.org/xml/features/nonvalidating/load-external-dtd");

            xmlParser.setContentHandler(parser);

            in = new FileInputStream(logXmlPath);
            InputSource inputSrc = new InputSource(in);

            xmlParser.parse(inputSrc);

            return parser.getParsedLogConfigs();

        } catch (Throwable e) {
            // SAX and I/O errors, with their message if any, go to the console as severe; every
            // throwable is written to the VM log and becomes an empty list instead of propagating.
            String errDesc = Messages.ERROR_PARSING_LOG_PROPERTIES;

            if ((e instanceof SAXException) || (e instanceof IOException)) {
                if (e.getMessage() != null) {
                    errDesc += ": " + e.getMessage();
                }
                ConsoleLogger.severe(errDesc);
            }

            VMLog.error(errDesc);
            VMLog.error(e);

            return Collections.emptyList();
        } finally {
            // Closed in finally so the stream is released on both the success and the error path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // closing a file that was only read
                }
            }
        }
    }

    // ignores readers that do not support the feature
    private static void disableFeature(XMLReader xmlParser, String feature) {
        try {
            xmlParser.setFeature(feature, false);
        } catch (SAXException e) {
            // feature not supported by this reader
        }
    }

    /**
     * Checks run in order: existence, regular file, readability, and the first failing check
     * decides the message; e.g. a directory gives "is not a file". A null or empty path means no
     * file is configured and returns false.
     */
    static boolean hasValidPath(String logXmlPath) throws InvalidLogPropertyFileException {
        if (logXmlPath == null || logXmlPath.length() == 0) {
            return false;
        }

        File file = new File(logXmlPath);

        if (!file.exists()) {
            throw new InvalidLogPropertyFileException(ERROR_MESSAGE_PREFIX + " File " + file + " does not exist.");
        } else if (!file.isFile()) {
            throw new InvalidLogPropertyFileException(ERROR_MESSAGE_PREFIX + " File " + file + " is not a file.");
        } else if (!file.canRead()) {
            throw new InvalidLogPropertyFileException(ERROR_MESSAGE_PREFIX + " File " + file + " cannot be read.");
        } else {
            return true;
        }
    }

}
