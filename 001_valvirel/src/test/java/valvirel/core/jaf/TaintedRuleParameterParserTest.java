/*
 * Tests of TaintedRuleParameterParser. The part before the first semicolon is the value, and
 * source= gives the taint source list. Keys prefixed with setting. go to the settings map with the
 * prefix dropped, and other key=value entries form the config map.
 */
package valvirel.core.jaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import valvirel.core.jaf.TaintedRuleParameterParser.MalformedDataException;

/** The legacy rule parameter "value;source=a,b;setting.key=value;key=value", as ArmrRuleToLegacyRule writes it. */
class TaintedRuleParameterParserTest {

    @Test
    void readsTheValueSourcesSettingsAndConfig() throws Exception {
        // Spaces around parts are trimmed, and the empty entry between ;; is skipped.
        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(" /app ; source=httprequest, cookie;;setting.x = 1;Mode=on");
        assertEquals("/app", parser.getValue(ParameterType.SINGLE_VALUE));
        assertEquals(List.of("httprequest", "cookie"), parser.getList(ParameterType.TAINT_SOURCE));
        assertEquals(Map.of("x", "1"), parser.getSettings());
        assertEquals(Map.of("Mode", "on"), parser.getMap(ParameterType.CONFIG_MAP));
        // The case-insensitive map finds Mode under mode.
        assertEquals("on", parser.getCaseInsensitiveMap(ParameterType.CONFIG_MAP).get("mode"));
    }

    /**
     * Each row pairs a parameter with the exact MalformedDataException message. K and k clash only
     * in the case-insensitive map.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "v;=x            | entry without a name: '=x'",
            "v;source=a,,b   | empty taint source in 'source=a,,b'",
            "v;k=1;k=2       | 'k' is given more than once",
            "v;K=1;k=2       | config keys differ only in case"})
    void refusesMalformedParameters(String parameter, String message) {
        // Building the parser and reading the value work even for malformed input; the error comes
        // only when the config map is read.
        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);
        assertEquals("v", parser.getValue(ParameterType.SINGLE_VALUE));
        assertEquals(message, assertThrows(MalformedDataException.class,
                () -> parser.getCaseInsensitiveMap(ParameterType.CONFIG_MAP)).getMessage());
    }
}
