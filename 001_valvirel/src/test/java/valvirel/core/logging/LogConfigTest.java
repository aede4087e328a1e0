/*
 * Checks which security log `LogConfig.chooseLogConfig` picks when system properties compete with
 * an XML file written to a temporary directory. Each row gives the property values, an XML entry
 * and the expected file name, with "-" meaning null. The properties are cleared in `finally` so
 * that one row cannot leak into the next.
 */
package valvirel.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Which security log the flags and the XML configuration choose. */
class LogConfigTest {

    @TempDir
    Path dir;

    /**
     * Rows in order: valid properties override the XML; the invalid maxFileSize "abc" makes the
     * properties lose to the XML; the XML alone, with rotation values, is accepted; an unparseable
     * rotateDaily yields no config at all.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', nullValues = "-", value = {
            "properties over XML         | props.log | -   | <fileName>xml.log</fileName>                               | props.log",
            "invalid properties: XML     | props.log | abc | <fileName>xml.log</fileName>                               | xml.log",
            "XML alone, rotation values  | -         | -   | <fileName>xml.log</fileName><maxFileSize>10MB</maxFileSize> | xml.log",
            "invalid XML value: none     | -         | -   | <fileName>xml.log</fileName><rotateDaily>often</rotateDaily> | -"})
    void choosesTheLog(String name, String fileName, String maxFileSize, String entry, String chosen) throws Exception {
        // Every row's entry goes inside a logProps element for SECURITYLOG.
        Path xml = Files.writeString(dir.resolve("log.xml"),
                "<logging><logProps logFile=\"SECURITYLOG\">" + entry + "</logProps></logging>");
        try {
            if (fileName != null) {
                // The property value is an absolute path under `dir`, so it matches the expected
                // value built with `dir.resolve`.
                System.setProperty("com.obnonex.log.fileName", dir.resolve(fileName).toString());
            }
            if (maxFileSize != null) {
                System.setProperty("com.obnonex.log.maxFileSize", maxFileSize);
            }
            LogConfig config = LogConfig.chooseLogConfig(xml.toString());
            // a relative name in the XML file is taken from the XML file's directory
            assertEquals(chosen == null ? null : dir.resolve(chosen).toString(), config == null ? null : config.getFileName());
        } finally {
            System.clearProperty("com.obnonex.log.fileName");
            System.clearProperty("com.obnonex.log.maxFileSize");
        }
    }
}
