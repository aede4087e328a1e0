/*
 * Replaces each cookie's value with a tainted copy of the same text, tagged as HTTP cookie input
 * with servlet metadata, so later taint checks treat cookie data as request input.
 */
package valvirel.core.servlet;

import valvirel.core.access.CookieAccess;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Taints the values of the request's cookies in place, as cookie input.
 */
final class CookieTainter {

    void setTainted(final Object[] cookies) {
        // A null array or a disabled cookie source leaves the cookies untouched.
        if (cookies == null || !TaintBackend.isTaintSourceEnabled(TaintSource.HTTP_COOKIE)) {
            return;
        }
        final CookieAccess access = CookieAccess.get();
        for (Object cookie : cookies) {
            final String value = cookie == null ? null : access.getValue(cookie);
            // Null cookies and null values are skipped, and an already tainted value is kept, so a
            // second call on the same cookies does not wrap them twice.
            if (value != null && !TaintBackend.isTainted(value)) {
                access.setValue(cookie, TaintBackend.newTaintedString(value,
                        new TaintData(TaintSource.HTTP_COOKIE, TaintDescription.getHttpServletMetadata())));
            }
        }
    }
}
