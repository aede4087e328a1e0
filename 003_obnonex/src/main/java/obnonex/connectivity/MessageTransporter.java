/*
 * Carries the agent's requests to the Management Console: JSON GET, PUT and POST exchanges and
 * file downloads, all on connections from one HttpConnection. makeMessageTransporter picks either
 * this class or a subclass that adds a tenant header. Each request runs openConnection, then sets
 * the Authorization header, then calls the writeCustomHeaders hook, then adds its own headers.
 * Settings read once when the class initialises decide whether console connections get replaced
 * verification objects. Any status other than 200 becomes an IOException, and the connection is
 * always disconnected afterwards.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;
import obnonex.localfs.FileOperations;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class MessageTransporter implements SecurityEventsTransporter {

    public static final String HANDSHAKE_EXCEPTION_MESSAGE = "\"Agent is unable to contact Management Console. This might be caused by an old Java version lacking required encryption algorithm.";

    static final String HTTP_REQUEST_HEADER_AUTHORIZATION = "Authorization";

    /**
     * 64 × 1024 × 1024 bytes, the size cap passed on for downloaded files.
     */
    private static final int MAX_DOWNLOAD_SIZE = 67108864; // 64MB

    private final Logger logger;
    private final HttpConnection httpConnection;

    /**
     * Set when the settings turn the console's certificate validation off. They apply to the
     * console's connections only, not to the other HTTPS connections of the process.
     */
    private static HostnameVerifier trustAllHostnameVerifier;
    /**
     * Stays null unless the settings call for it and the factory could be built; when it is null,
     * openConnection keeps each connection's own factory.
     */
    private static SSLSocketFactory trustAllSSLSocketFactory;

    static {
        // Evaluated once at class initialisation, so later changes to the properties have no
        // effect on this class.
        if(shouldDisableSSLCertificateValidation()) {
            trustAllHostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            SSLSocketFactory factory = makeTrustAllSSLSocketFactory();
            if(factory != null) {
                trustAllSSLSocketFactory = factory;
            } else {
                Logger.getInstance().severe("Unable to disable ControllerSSLCertificateValidation.");
            }
        }
    }

    private static boolean shouldDisableSSLCertificateValidation() {
        boolean controllerPresent = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerPresent");
        boolean controllerSecure = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSecure");
        boolean controllerSSLCertificateValidation = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation");
        boolean controllerRelayFound = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelay");

        // True only when a console is present, ControllerSecure is not false,
        // ControllerSSLCertificateValidation is false and no relay is configured. A missing key
        // takes the default named by its getter, so with none set the result is false.
        return controllerPresent && controllerSecure && !controllerSSLCertificateValidation && !controllerRelayFound;
    }

    public static SSLSocketFactory makeTrustAllSSLSocketFactory() {
        TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() { return null; }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }
        };
        // On failure the error is logged and null is returned; the static initialiser then logs
        // again and leaves the factory unset.
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc.getSocketFactory();
        } catch(KeyManagementException e) {
            Logger.getInstance().severe("Error while preparing SSLSocketFactory. " + e.getMessage());
        } catch(NoSuchAlgorithmException e) {
            Logger.getInstance().severe("Error while preparing SSLSocketFactory. " + e.getMessage());
        }
        return null;
    }

    /**
     * A blank tenant id gives a plain transporter; otherwise every request also carries that
     * tenant id as a header.
     */
    public static MessageTransporter makeMessageTransporter(Logger logger, HttpConnection httpConnection, String tenantId) {
        if(StringUtils.isBlank(tenantId)) return new MessageTransporter(logger, httpConnection);
        else return new MessageTransporterToMcaas(logger, httpConnection, tenantId);
    }

    protected MessageTransporter(Logger logger, HttpConnection httpConnection) {
        this.logger = logger;
        this.httpConnection = httpConnection;
    }

    /**
     * A hook that runs after the Authorization header is set and before the content headers; the
     * base class adds nothing.
     */
    protected void writeCustomHeaders(final HttpURLConnection conn) {

    }

    private HttpURLConnection openConnection(HttpRequestMethod method, String path) throws IOException {
        final HttpURLConnection conn = httpConnection.openConnection(method, path);
        // Plain HTTP connections are returned untouched.
        if (conn instanceof HttpsURLConnection) {
            final HttpsURLConnection https = (HttpsURLConnection) conn;
            if (trustAllHostnameVerifier != null) {
                https.setHostnameVerifier(trustAllHostnameVerifier);
            }
            // a trust store given for the console stays in use
            if (trustAllSSLSocketFactory != null
                    && https.getSSLSocketFactory() == HttpsURLConnection.getDefaultSSLSocketFactory()) {
                https.setSSLSocketFactory(trustAllSSLSocketFactory);
            }
        }
        return conn;
    }

    public <T extends ResponseMessage> T get(String basicAuthentication, String path, T response) throws IOException {
        final HttpURLConnection conn = openConnection(HttpRequestMethod.GET, path);
        // A null value sends no Authorization header.
        if (basicAuthentication != null) {
            conn.setRequestProperty(HTTP_REQUEST_HEADER_AUTHORIZATION, basicAuthentication);
        }
        writeCustomHeaders(conn);
        // addRequestProperty adds to any Accept value set earlier instead of replacing it.
        conn.addRequestProperty("Accept", "application/json");

        try {
            conn.connect();
            final int response_code = conn.getResponseCode();

            if (response_code != HttpURLConnection.HTTP_OK) {
                String errorFragment = "ManagementConsole connection response code [" + response_code + "] for URL["+conn.getURL().toString() + "] - "+ conn.getResponseMessage();

                throw new IOException(errorFragment);
            }

            return JsonMessagesTranslator.mapJsonToResponseMessage(conn.getInputStream(), response);
        } catch (SSLHandshakeException e) {
            logger.severe(HANDSHAKE_EXCEPTION_MESSAGE);
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    public <T extends ResponseMessage> T put(String basicAuthentication, String path, SerializableToByteArray request, T response) throws IOException {
        // PUT and POST share send and differ only in the method passed.
        return send(basicAuthentication, HttpRequestMethod.PUT, path, request, response);
    }

    public <T extends ResponseMessage> T post(String basicAuthentication, String path, SerializableToByteArray request, T response) throws IOException {
        return send(basicAuthentication, HttpRequestMethod.POST, path, request, response);
    }

    public HttpConnection getHttpConnection() {
        return this.httpConnection;
    }

    private <T extends ResponseMessage> T send(String basicAuthentication, HttpRequestMethod method, String path, SerializableToByteArray request, T response) throws IOException {
        // The request is serialized before the connection opens, so a serialization failure opens
        // no connection.
        final byte[] content = request.getBytes();
        final HttpURLConnection conn = openConnection(method, path);
        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(false);
        if (basicAuthentication != null) {
            conn.setRequestProperty(HTTP_REQUEST_HEADER_AUTHORIZATION, basicAuthentication);
        }
        writeCustomHeaders(conn);
        conn.setRequestProperty("Content-Type", request.getMediaType().getContentType());
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Length", Integer.toString(content.length));
        conn.setUseCaches(false);

        try {
            OutputStream out = conn.getOutputStream();
            out.write(content);
            out.close();
            conn.connect();
            final int response_code = conn.getResponseCode();

            // Checked before the 200 test. For a node-status request, a status code that
            // NodeStatusResponseMessage accepts returns a message holding that code instead of
            // throwing. The caller's type T must therefore accept a NodeStatusResponseMessage.
            if (request instanceof NodeStatusRequestMessage && NodeStatusResponseMessage.isAcceptedErrorResponseCode(response_code)) {
                return (T) new NodeStatusResponseMessage(response_code);
            }

            if (response_code != HttpURLConnection.HTTP_OK) {
                String errorFragment = "ManagementConsole connection response code [" + response_code + "] for URL["+conn.getURL().toString() + "] - "+ conn.getResponseMessage();

                throw new IOException(errorFragment);
            }

            // The JSON body fills in the response object the caller passed.
            return JsonMessagesTranslator.mapJsonToResponseMessage(conn.getInputStream(), response);
        } catch (SSLHandshakeException e) {
            logger.severe(HANDSHAKE_EXCEPTION_MESSAGE);
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads the body into file as an octet stream, capped at MAX_DOWNLOAD_SIZE; status
     * handling and cleanup match get.
     */
    public void fetchToFile(String basicAuthentication, String path, File file) throws IOException {
        final HttpURLConnection conn = openConnection(HttpRequestMethod.GET, path);
        if (basicAuthentication != null) {
            conn.setRequestProperty(HTTP_REQUEST_HEADER_AUTHORIZATION, basicAuthentication);
        }

        writeCustomHeaders(conn);
        conn.addRequestProperty("Accept", "application/octet-stream");

        try {
            conn.connect();
            final int response_code = conn.getResponseCode();

            if (response_code != HttpURLConnection.HTTP_OK) {
                String errorFragment = "ManagementConsole connection response code [" + response_code + "] for URL["+conn.getURL().toString() + "] - "+ conn.getResponseMessage();
                throw new IOException(errorFragment);
            }

            // The transfer runs before the disconnect in finally, so the stream is still open
            // here.
            FileOperations.transferContent(conn.getInputStream(), file, MAX_DOWNLOAD_SIZE);
        } catch (SSLHandshakeException e) {
            logger.severe(HANDSHAKE_EXCEPTION_MESSAGE);
            throw e;
        } finally {
            conn.disconnect();
        }
    }
}
