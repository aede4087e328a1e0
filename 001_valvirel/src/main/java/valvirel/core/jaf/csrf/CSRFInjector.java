package valvirel.core.jaf.csrf;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.core.lexer_new.DataWrapper;

/**
 * Represents a helper for CSRF token injection into web content.
 * 
 */
@Inaccessible
public class CSRFInjector
{
	private final String		INJECTED_HTML_CSRF_TOKEN_PRE;
	private static final String	INJECTED_HTML_CSRF_TOKEN_POST	= "\" />";
    private final CsrfStpBackend csrfStpBackend;
	private final String		csrfTokenName;
	private final String		csrfTokenValueGet;
	private final String		csrfTokenValuePost;
	private final URL			requestURL;

	public CSRFInjector(CsrfStpBackend csrfStpBackend, String csrfTokenValueGet, String csrfTokenValuePost, String attackdetectorRequestURL)
	{
		this.csrfStpBackend = csrfStpBackend;
		csrfTokenName = this.csrfStpBackend.getRequestCSRFTokenName();
		this.csrfTokenValueGet = csrfTokenValueGet;
		this.csrfTokenValuePost = csrfTokenValuePost;
		// Built once per instance because the token name is read only at construction. A later
		// change to the configured name is not seen here.
		INJECTED_HTML_CSRF_TOKEN_PRE = "\n<input type=\"hidden\" name=\"" + csrfTokenName + "\" value=\"";
		
		URL url = null;
		// requestURL stays null when no URL is given or it fails to parse. Both isInjectable
		// methods then always return false.
		if (attackdetectorRequestURL != null) {
			try {
				url = new URL(attackdetectorRequestURL);
			}
			catch (MalformedURLException e) {
			    // won't happen as request URI must always be a valid URI
				VMLog.__assert(false, e);
			}
		}
		this.requestURL = url;
	}

	/**
	 * Injects anti-CSRF token as a new URL parameter into a URL attribute
	 * String. Checks whether the String already contains the anti-CSRF token
	 * and skips injection if so.
	 * 
	 */
	public void injectCSRFTokenForGet(DataWrapper data, int offset, int end)
	{
		// get string
		String originalUrl = data.toString(offset, end);
		// inject
		String injectedUrl = this.injectCSRFTokenIntoUrl(originalUrl);
		// replace original url with token-injected url
		data.offset = offset;
		// Replaces the span from offset to end with the injected URL. The offset is then moved
		// past the new text so that scanning resumes after it, not inside it.
		data.replace(end - offset, injectedUrl);
		data.offset = offset + injectedUrl.length();
	}

	/**
	 * Injects anti-CSRF token as a new URL parameter into a URL String. Checks
	 * whether the String already contains the anti-CSRF token and skips
	 * injection if so.
	 * 
	 */
	public String injectCSRFTokenIntoUrl(String originalUrl)
	{
	    // A null URL, or a missing or empty GET token, leaves the URL unchanged.
	    if (originalUrl == null || this.csrfTokenValueGet == null || this.csrfTokenValueGet.length() == 0) {
	        return originalUrl;
	    }
	    final StringBuilder urlParameterNameValuePair = this.getCSRFTokenParameterValuePair(this.csrfTokenValueGet);
	    // Example with name "t" and value "v": "/a?x=1" becomes "/a?t=v&x=1", "/a#f" becomes
	    // "/a?t=v#f", and "/a" becomes "/a?t=v".
	    final int urlInjectIndex = getUrlInjectIndex(originalUrl);
	    
	    // The index is 0 only when there is no '?' and the URL is empty or starts with '#'. The
	    // check avoids charAt(-1). A duplicate is detected only when the token pair is the first
	    // parameter after '?'.
	    if (urlInjectIndex != 0 && originalUrl.charAt(urlInjectIndex - 1) == '?') {
	        if (originalUrl.startsWith(urlParameterNameValuePair.toString(), urlInjectIndex)) {
	            // the String already contains the anti-CSRF token, skip injection
	            return originalUrl;
	        }
	        urlParameterNameValuePair.append('&');
        } else {
            urlParameterNameValuePair.insert(0, '?');
        }
	    final StringBuilder newUrl = new StringBuilder(originalUrl);

	    newUrl.insert(urlInjectIndex, urlParameterNameValuePair);
	    return newUrl.toString();
	}
	
	/**
	 * Returns the index at which the token parameter is inserted: right after
	 * the first '?', otherwise before the first '#', otherwise at the end.
	 */
	private int getUrlInjectIndex(final String originalUrl)
	{
		int urlInjectIndex = originalUrl.indexOf('?');
		if (urlInjectIndex != -1) {
			// take inject index from the original URI Query part  
			return urlInjectIndex + 1;
		}
		
		urlInjectIndex = originalUrl.indexOf('#');
		if (urlInjectIndex == -1) {
			// no Query part and no fragment in original URI, then append Query part
			urlInjectIndex = originalUrl.length();
		}
		
		return urlInjectIndex;
	}
	
	/**
	 * Injects anti-CSRF token as a new hidden input field into a form, if a
	 * token value exists for the form's HTTP method.
	 * 
	 */
	public void injectCSRFTokenAsHiddenInput(DataWrapper data, String method)
	{
	    // Methods other than GET and POST get no token value, so nothing is inserted.
	    CSRFHttpMethod formMethod = CSRFHttpMethod.resolve(method);
	    String csrfTokenValue = this.getCSRFTokenValue(formMethod);
	    if (csrfTokenValue == null || csrfTokenValue.length() == 0) {
	        return;
	    }
	    String input = this.getHTMLCodeForFormField(csrfTokenValue);
	    // insert anti-CSRF token as hidden input field
	    data.insert(input);
	    // Skips past the inserted field so it is not scanned again.
	    data.moveOffset(input.length());
	}
	
	/**
	 * Returns the anti-CSRF token (session-specific value) based on the HTTP form
	 * method
	 */
	private String getCSRFTokenValue(CSRFHttpMethod formMethod)
	{
	    switch(formMethod) {
	        case GET:
	            return this.csrfTokenValueGet;
	        case POST:
	            return this.csrfTokenValuePost;
	        default:
	            return null;
	    }
	}
	
	public boolean isInjectableAttributeURL(CSRFHttpMethod method, final String urlAttributeValue)
	{
		if (this.requestURL == null || urlAttributeValue == null) {
			return false;
		}
		
		// Blank attribute values are never injected. Form actions skip this check because an empty
		// action resolves to the request URL itself.
		if (isWhitespace(urlAttributeValue)) {
			return false;
		}
		
		return isInjectableUrl(method, urlAttributeValue);
	}
	
	public boolean isInjectableFormUrl(CSRFHttpMethod method, final String formActionAttributeValue)
	{
		if (this.requestURL == null || formActionAttributeValue == null) {
			return false;
		}
		return isInjectableUrl(method, formActionAttributeValue);
	}

	private boolean isInjectableUrl(CSRFHttpMethod method, final String urlAttributeValue) {
        URL absUrl = getAbsoluteURL(urlAttributeValue);
        if (absUrl == null) {
            return false;
        }
        // Requires an http or https scheme, the same host as the request (port and scheme are not
        // compared), a path that is not whitelisted, and a method the configuration protects.
        return this.csrfStpBackend.isSchemeSupported(absUrl.getProtocol()) && absUrl.getHost().equals(this.requestURL.getHost()) &&
        		!this.csrfStpBackend.isURIWhitelisted(absUrl.getPath()) && this.csrfStpBackend.isRuleEnforcingProtectionForMethod(method.name());
    }
    
    private URL getAbsoluteURL(final String urlAttributeValue) {
        URL absUrl;
        try {
            // Relative values resolve against the request URL. Absolute values replace it
            // entirely.
            absUrl = new URL(this.requestURL, urlAttributeValue);
        } catch (MalformedURLException e) {
        	return null;
        }
        return absUrl;
    }
    
    private boolean isWhitespace(String str) {
        return str.trim().length() == 0;
    }

    StringBuilder getCSRFTokenParameterValuePair(final String csrfTokenValue)
	{
		final char equalsSign = '=';
        // The capacity is exact: name length, plus one for '=', plus value length.
        final StringBuilder paramValuePair = new StringBuilder(this.csrfTokenName.length() + 1 + csrfTokenValue.length());
        paramValuePair.append(this.csrfTokenName).append(equalsSign).append(csrfTokenValue);
		return paramValuePair;
	}

	String getHTMLCodeForFormField(final String csrfTokenValue)
	{
		return new StringBuilder(150)
				.append(INJECTED_HTML_CSRF_TOKEN_PRE)
				.append(csrfTokenValue)
				.append(INJECTED_HTML_CSRF_TOKEN_POST).toString();
	}

}
