/*
 * Sends security events to an Elasticsearch endpoint over the shared HttpConnection.
 * getValidIndexName builds an index name from a configured prefix and an optional date suffix.
 * post writes one serialized request, requires HTTP 200 and maps the JSON reply into the response
 * object the caller supplies. Every request carries the Basic credentials given at construction.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLHandshakeException;

import obnonex.controller.ControllerException;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class ElasticsearchTransporter implements SecurityEventsTransporter {

    private static final String INDEX_NAME_SEPARATOR = "-";

    /**
     * The format for the date part of an index name: year, month and day separated by dots.
     */
    public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";

    private final static String DEFAULT_ELASTIC_INDEX = "event";

    /**
     * The path segment for the Elasticsearch bulk API.
     */
    public static final String BULK_REQUEST_MARKER = "_bulk";

    private final Logger logger;
    private final HttpConnection httpConnection;
    private final BasicAuthentication basicAuthentication;

    /**
     * A blank name falls back to "event", and a non-blank name that fails the JSON-safety check
     * throws ControllerException. The date is added after a hyphen only when it is not blank:
     * (null, "d1") gives "event-d1", and ("logs", "") gives "logs".
     */
    public static String getValidIndexName(final String configuredIndexName, final String date) throws ControllerException {
        final String elasticIndexPrefix;
        if (StringUtils.isBlank(configuredIndexName)) {
            elasticIndexPrefix = DEFAULT_ELASTIC_INDEX;
        } else {
            if (StringUtils.isNotSafeValueForJSON(configuredIndexName)) {
                throw new ControllerException("Configured elasticsearch index name '" + configuredIndexName + "' contains invalid characters");
            }
            elasticIndexPrefix = configuredIndexName;
        }

        if (StringUtils.isBlank(date)) {
            return elasticIndexPrefix;
        } else {
            return elasticIndexPrefix + INDEX_NAME_SEPARATOR + date;
        }
    }

    public ElasticsearchTransporter(Logger logger, HttpConnection httpConnection, ElasticsearchCredentials basicAuthentication) {
        this.logger = logger;
        this.httpConnection = httpConnection;
        this.basicAuthentication = basicAuthentication;
    }

    public <T extends ResponseMessage> T post(String authorization, String path, SerializableToByteArray request, T response) throws IOException {
        final byte[] content = request.getBytes();
        final HttpURLConnection conn = httpConnection.openConnection(HttpRequestMethod.POST, path);
        // The Authorization header is always taken from the credentials held by this transporter.
        conn.setRequestProperty(MessageTransporter.HTTP_REQUEST_HEADER_AUTHORIZATION, basicAuthentication.basicAuthFormat());
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx answer counts as a failure in the status check
        // below.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", request.getMediaType().getContentType());
        conn.setRequestProperty("Charset", "UTF-8");
        // The length counts the bytes of the serialized body, not characters.
        conn.setRequestProperty("Content-Length", Integer.toString(content.length));
        conn.setUseCaches(false);

        try {
            OutputStream out = conn.getOutputStream();
            out.write(content);
            // The body is fully written and the stream closed before the status is read.
            out.close();
            conn.connect();
            final int response_code = conn.getResponseCode();

            // Any status other than 200, including other 2xx codes such as 201, becomes an
            // IOException naming the code, the URL and the status text.
            if (response_code != HttpURLConnection.HTTP_OK) {
                String errorFragment = HttpDestination.ELASTICSEARCH + " response code [" + response_code + "] for URL[" + conn.getURL().toString() + "] - " + conn.getResponseMessage();
                throw new IOException(errorFragment);
            }

            return JsonMessagesTranslator.mapJsonToResponseMessage(conn.getInputStream(), response);
        } catch (SSLHandshakeException e) {
            logger.severe(MessageTransporter.HANDSHAKE_EXCEPTION_MESSAGE);
            throw e;
        } finally {
            // Runs on success and on every failure, so the connection is released whatever
            // happens.
            conn.disconnect();
        }
    }
}
