/*
 * Builds the taint for request data: each call returns a new TaintData with source HTTP_SERVLET
 * and the HTTP servlet description.
 */
package valvirel.core.servlet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Taint data for values read from the current HTTP request.
 */
public final class TaintDataFactory {

    private TaintDataFactory() {
    }

    public static TaintData createTaintDataForCurrentServletRequest() {
        return new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.getHttpServletMetadata());
    }
}
