/*
 * Buffers the non-blank lines of a multipart body and groups them into parameter values. A
 * parameter header, as judged by isContentDispositionParam, sets the current name, and each later
 * line becomes one value under it; lines before any header are dropped. A header with no value
 * line yields no entry, so isEmpty stays true until a value arrives.
 */
package valvirel.core.servlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.utils.StringUtils;

final class MultipartFormDataParameters {
    private final List<String> formDataLines = new ArrayList<String>();

    boolean isEmpty() {
        return getParameters().isEmpty();
    }

    /**
     * Blank lines are dropped here, so they never become values.
     */
    void appendLine(String formDataLine) {
        if(!StringUtils.isBlank(formDataLine)) {
            formDataLines.add(formDataLine);
        }
    }

    /**
     * A holder with only the last parameter header, so that lines added to it go on under that
     * parameter's name.
     */
    MultipartFormDataParameters continued() {
        MultipartFormDataParameters continued = new MultipartFormDataParameters();
        for(String formDataLine : formDataLines) {
            if (MultipartFormDataUtil.isContentDispositionParam(formDataLine)) {
                continued.formDataLines.clear();
                continued.formDataLines.add(formDataLine);
            }
        }
        return continued;
    }

    /**
     * Rebuilt from the lines on each call. Example: a name="a" header, then "1", "2", then a
     * name="b" header gives {a=[1, 2]}, with b absent; a repeated name appends to its existing
     * list.
     */
    Map<String, List<String>> getParameters() {
        Map<String, List<String>> parameters = new HashMap<String, List<String>>();
        String parameterName = null;
        for(String formDataLine : formDataLines) {
            if (MultipartFormDataUtil.isContentDispositionParam(formDataLine)) {
                parameterName = MultipartFormDataUtil.getParamName(formDataLine);
                addParameter(parameters, parameterName, null);
            } else {
                // a param can be made of multiple lines
                if (parameterName != null) {
                    addParameter(parameters, parameterName, formDataLine);
                }
            }
        }

        return parameters;
    }

    private static void addParameter(Map<String, List<String>> parameters, String parameterName, String value) {
        // A header whose name parses as blank also drops the value lines that follow it.
        if (StringUtils.isBlank(parameterName)) {
            return;
        }

        if (value == null) {
            return;
        }

        List<String> values = parameters.get(parameterName);
        if (values == null) {
            values = new ArrayList<String>();
            parameters.put(parameterName, values);
        }
        values.add(value);
    }
}
