/*
 * Binds one base URL to an optional TLS socket factory whose trust comes only from a given key
 * store file. Callers build it once through makeNetworkConnection, then call openConnection for
 * each request; that call appends a path to the base URL and sets the method. Without a trust
 * store, or for a URL that is not secure, connections keep the platform's default TLS settings.
 */
package obnonex.connectivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import obnonex.Messages;
import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

/**
 * Opens HTTP(S) connections to one server, trusting the optional trust store.
 */
public class HttpConnection {

    private final String url;
    /**
     * Null means HTTPS connections keep the JVM's default socket factory.
     */
    private final SSLSocketFactory sslSocketFactory;

    private HttpConnection(String url, SSLSocketFactory sslSocketFactory) {
        this.url = url;
        this.sslSocketFactory = sslSocketFactory;
    }

    public static HttpConnection makeNetworkConnection(VerifiedUrl verifiedUrl) {
        return new HttpConnection(verifiedUrl.getUrl(), null);
    }

    /**
     * A trust store is only used for a secure URL; for any other it is reported and left out.
     */
    public static HttpConnection makeNetworkConnection(VerifiedUrl verifiedUrl, String trustStore, String trustStorePassword) throws ControllerException {
        if (trustStore == null) {
            return makeNetworkConnection(verifiedUrl);
        }
        if (!verifiedUrl.isSecure()) {
            // A warning is shown instead of failing, and the connection goes on without the store.
            Logger.getInstance().prompt(Messages.OBNONEX_WARNING_PREFIX + Messages.connectionNotConfiguredCorrectly(verifiedUrl.getHttpDestination().getLabel()));
            return makeNetworkConnection(verifiedUrl);
        }
        try {
            // Uses the platform's default key store type, so the trust store file must be in that
            // format.
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            final InputStream in = new FileInputStream(trustStore);
            try {
                // A null password loads the store without an integrity check, which is enough to
                // read trusted certificates.
                keyStore.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
            } finally {
                // Closed in finally, so the file is released even when loading fails.
                in.close();
            }
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            final SSLContext context = SSLContext.getInstance("TLS");
            // Only trust managers are given: no key managers, so no client certificate is offered,
            // and the null random source means the default.
            context.init(null, tmf.getTrustManagers(), null);
            return new HttpConnection(verifiedUrl.getUrl(), context.getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            // Any read or crypto failure becomes a ControllerException that names the store path
            // and keeps the cause.
            throw new ControllerException("Unable to use trust store " + trustStore + ": " + e.getMessage(), e);
        }
    }

    public HttpURLConnection openConnection(HttpRequestMethod method, String path) throws IOException {
        // Joined by plain concatenation, so a route that starts with a slash, such as /api/nodes,
        // is appended to the base URL as it stands.
        final HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestMethod(method.name());
        // The custom factory applies only to HTTPS; plain HTTP connections ignore it.
        if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        }
        return conn;
    }

    public String getUrl() {
        return url;
    }
}
