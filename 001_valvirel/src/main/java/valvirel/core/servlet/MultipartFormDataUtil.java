package valvirel.core.servlet;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.utils.StringUtils;

/**
 * Follows multipart bodies read line by line, per stream, and sanitizes the parameter values
 * gathered when a part set closes or a line looks suspicious.
 */
public class MultipartFormDataUtil {

    private static final SanitizerException SANITIZER_EXCEPTION = new SanitizerException();
    /**
     * "------abc123" matches START_BOUNDARY only, and "------abc123--" matches END_BOUNDARY only,
     * since the start pattern allows only alphanumerics after the dashes.
     */
    private static final Pattern START_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+$");
    private static final Pattern END_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+(--)$");
    private static final int END_OF_STREAM = -1;
    private static final String PARAM_NAME = "name=";
    private static final String FILE_NAME = "filename=";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * Weak keys let a discarded stream drop its entries. Both maps are synchronized because
     * request threads share them.
     */
    private static final Map<InputStream, MultipartFormDataParameters> PARAMS_MAP = Collections.synchronizedMap(new WeakHashMap<InputStream, MultipartFormDataParameters>());
    private static final Map<InputStream, UploadType> CURRENT_UPLOAD_TYPE = Collections.synchronizedMap(new WeakHashMap<InputStream, UploadType>());

    static void register(InputStream in) {
        if (!isRegistered(in)) {
            PARAMS_MAP.put(in, new MultipartFormDataParameters());
            CURRENT_UPLOAD_TYPE.put(in, UploadType.UNDETERMINED);
        }
    }

    static boolean isRegistered(InputStream in) {
        return PARAMS_MAP.containsKey(in);
    }

    static void addLine(InputStream in, byte[] buffer, int offset, int lineLength) throws SanitizerException {
        if (!isRegistered(in)) {
            return;
        }
        // Decoded with the platform default charset and trimmed, which removes the trailing CR/LF.
        String line = new String(buffer, offset, lineLength).trim();
        addTextLine(in, line);
    }

    private static void addTextLine(InputStream in, String line) throws SanitizerException {
        // A header line decides whether the following lines belong to a parameter or a file. File
        // content is never buffered.
        if (isContentDispositionParam(line)) {
            CURRENT_UPLOAD_TYPE.put(in, UploadType.PARAMETER);
            PARAMS_MAP.get(in).appendLine(line);
        } else if (isContentDispositionFile(line)) {
            CURRENT_UPLOAD_TYPE.put(in, UploadType.FILE);
            // ignore the file
        } else if(isBoundaryStart(line)) {
            CURRENT_UPLOAD_TYPE.put(in, UploadType.UNDETERMINED);
            // ignore the line
        } else if(isBoundaryEnd(line)) {
            sanitizeInputStreamParams(in);
        } else if (CURRENT_UPLOAD_TYPE.get(in) == UploadType.PARAMETER) {
            // Content-Disposition: form-data; name="idParam";\r\n => part of idParam
            PARAMS_MAP.get(in).appendLine(line);
            // Each value line is also matched on its own. An unsafe or undetermined match
            // sanitizes everything buffered at once rather than waiting for the closing boundary;
            // the value's further lines are then buffered again under its parameter's name.
            Sanitizer sanitizer = Sanitizer.match(line);
            if (!sanitizer.isSafe() || Sanitizer.UNDETERMINED.equals(sanitizer)) {
                MultipartFormDataParameters continued = PARAMS_MAP.get(in).continued();
                sanitizeInputStreamParams(in);
                PARAMS_MAP.put(in, continued);
                CURRENT_UPLOAD_TYPE.put(in, UploadType.PARAMETER);
            }
        }
        // else ignore the line
    }

    static void sanitizeInputStreamParams(InputStream in) throws SanitizerException {
        MultipartFormDataParameters holder = PARAMS_MAP.get(in);
        if (holder == null || holder.isEmpty()) {
            return;
        }
        Map<String, List<String>> parameters = holder.getParameters();
        // Reset before the event checks, so buffered lines are discarded even when there is no
        // request to report against, and a verdict never leaves stale lines behind.
        reset(in);

        ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
        if(threadEvent == null) {
            return;
        }

        String requestURI = (String)threadEvent.getState(ServletServiceEventKeys.HTTP_REQUEST_URI);
        if(StringUtils.isBlank(requestURI)) {
            return;
        }

        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            String parameterName = entry.getKey();
            for (String parameterValue : entry.getValue()) {
                // Each buffered line is checked separately, and the first ATTACK verdict stops the
                // loop.
                Sanitizer.SanitizerResult sanitizerResult = Sanitizer.logAndSanitize(parameterValue, new Sanitizer.LoggingDetails(Sanitizer.LoggingDetails.multipartFormDataParameter(parameterName)), requestURI);
                if (Sanitizer.SanitizerResult.ATTACK.equals(sanitizerResult)) {
                    throw SANITIZER_EXCEPTION;
                }
            }
        }
    }

    /**
     * For `Content-Disposition: form-data; name="user"`, the name is taken from index+6 (past
     * `name=` and the opening quote) up to the last quote, giving `user`.
     */
    static String getParamName(String contentDisposition) {
        if(!isContentDisposition(contentDisposition)) {
            return "";
        }

        String cleanParam = removeFileNameAndValue(contentDisposition);
        int index = cleanParam.indexOf(PARAM_NAME);
        if (index < 0) {
            return "";
        }
        return getQuotedParamName(cleanParam, index);
    }

    /*
    Example header:
    Content-Disposition: form-data; name="file"; filename="afile"; Content-Type: text/html;

    In this line we received in the InputStream, there is a possible risk of injection only if
    the field "filename" has quotes and a param name after that. If this is the condition, then
    it means that the file names are used in the wrong (mis-aligned) way and hence, we do not
    care because they are considered as part of the filename.

    We make sure we remove and ignore the filename field as it does not contain parameter names
    but only the file names.

    IMPORTANT: "filename" is OPTIONAL
    */
    static String removeFileNameAndValue(String contentDisposition) {
        if(StringUtils.isBlank(contentDisposition)) {
            return "";
        }

        // When filename= is present, lastIndexOf always finds at least the name= inside it, so
        // fileParamIndex-1 is in range. With `name="f"; filename="a"`, that match is preceded by
        // 'e' and the text is cut before filename=.
        int fileNameIndex = contentDisposition.indexOf(FILE_NAME);
        int fileParamIndex = contentDisposition.lastIndexOf(PARAM_NAME);

        if(fileNameIndex!=-1) {
            char c = contentDisposition.charAt(fileParamIndex-1);
            if(fileParamIndex>fileNameIndex && isSeparator(c)) {
                return contentDisposition.substring(fileParamIndex);
            } else if(fileParamIndex>fileNameIndex && isQuote(c)) {
                return contentDisposition.substring(contentDisposition.indexOf(PARAM_NAME, fileNameIndex+FILE_NAME.length()));
            } else {
                return contentDisposition.substring(0, fileNameIndex);
            }
        }

        return contentDisposition;
    }

    static boolean isBoundaryStart(String line) {
        if(StringUtils.isBlank(line)) {
            return false;
        }

        return START_BOUNDARY.matcher(line).matches();
    }

    static boolean isBoundaryEnd(String line) {
        if(StringUtils.isBlank(line)) {
            return false;
        }

        return END_BOUNDARY.matcher(line).matches();
    }

    static boolean hasStreamEnded(int readCount) {
        // readLine returns -1 at end of stream.
        return END_OF_STREAM == readCount;
    }

    static boolean isContentDispositionParam(String line) {
        return isContentDispositionMatched(PARAM_NAME, line);
    }

    static boolean isContentDispositionFile(String line) {
        return isContentDispositionMatched(FILE_NAME, line);
    }

    static boolean isContentDisposition(String contentDisposition) {
        if(contentDisposition == null || StringUtils.isBlank(contentDisposition)) {
            return false;
        }

        // Header names are case-insensitive, so "content-disposition" matches too.
        return contentDisposition.regionMatches(true, 0, CONTENT_DISPOSITION, 0, CONTENT_DISPOSITION.length());
    }

    private static boolean isContentDispositionMatched(String paramName, String line) {
        if (!isContentDisposition(line)) {
            return false;
        }
        // only the token after the last ';' is checked
        int lastIndex = line.lastIndexOf(';');
        if(lastIndex == -1) {
            return false;
        }
        // With `...; name="f"; filename="x"` the last token is the filename, so the line counts as
        // a file. A line ending in ';' leaves an empty token and matches neither test.
        int startIndex = lastIndex+1;
        return line.substring(startIndex).trim().startsWith(paramName);
    }

    private static void reset(InputStream in) {
        PARAMS_MAP.put(in, new MultipartFormDataParameters());
        CURRENT_UPLOAD_TYPE.put(in, UploadType.UNDETERMINED);
    }

    private static String getQuotedParamName(String cleanParam, int index) {
        return cleanParam.substring(index + PARAM_NAME.length() + 1, cleanParam.lastIndexOf('"'));
    }

    private static boolean isSeparator(char c) {
        return (c == ' ') || (c == ';');
    }

    private static boolean isQuote(char c) {
        return (c == '\'') || (c == '"');
    }

    private enum UploadType {
        UNDETERMINED,
        PARAMETER,
        FILE,
    }
}
