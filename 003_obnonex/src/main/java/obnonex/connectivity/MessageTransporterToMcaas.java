/*
 * A console transporter that adds a TenantId header carrying the tenant id to every request
 * through the writeCustomHeaders hook. makeMessageTransporter creates it whenever a non-blank
 * tenant id is given.
 */
package obnonex.connectivity;

import java.net.HttpURLConnection;

import obnonex.safezone.Logger;

class MessageTransporterToMcaas extends MessageTransporter {

    private static final String HTTP_REQUEST_HEADER_TENANT_ID = "TenantId";

    private final String tenantId;

    MessageTransporterToMcaas(Logger logger, HttpConnection httpConnection, String tenantId) {
        super(logger, httpConnection);
        this.tenantId = tenantId;
    }

    @Override
    protected void writeCustomHeaders(HttpURLConnection conn) {
        // setRequestProperty replaces any earlier TenantId value instead of adding a second one.
        conn.setRequestProperty(HTTP_REQUEST_HEADER_TENANT_ID, tenantId);
    }
}
