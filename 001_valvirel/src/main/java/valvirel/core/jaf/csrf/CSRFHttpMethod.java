/*
 * Maps HTTP method strings case-insensitively to GET, POST or the fallback UNIDENTIFIED, each with
 * its own token key; METHODS and TOKEN_KEYS list only GET and POST, in the same order.
 */
package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum CSRFHttpMethod
{
	GET("_OBNONEX_GET_CSRF_TOKEN"), POST("_OBNONEX_POST_CSRF_TOKEN"), UNIDENTIFIED("");
	
	public static final String[] METHODS = new String[] {GET.name(), POST.name()};
	public static final String[] TOKEN_KEYS = new String[] {GET.tokenKey(), POST.tokenKey()};
	
	private String		tokenKey;
	
	/*
	 * Constructor
	 */
	
	private CSRFHttpMethod(String tokenKey)
	{
		this.tokenKey = tokenKey;
	}
	
	public String tokenKey()
	{
		return this.tokenKey;
	}
	
	public static CSRFHttpMethod resolve(String method) {
	    if (method != null) {
	        if (GET.name().equalsIgnoreCase(method)) {
	            return GET;
	        } else if (POST.name().equalsIgnoreCase(method)) {
                return POST;
            }
	    }
	    // A null method or any other name, such as "PUT", falls through to UNIDENTIFIED, which
	    // isSupported reports as false.
	    return UNIDENTIFIED;
	}
	
	public boolean isSupported() {
	    return this != UNIDENTIFIED;
	}
	
	public static boolean isSupported(String method) {
	    return resolve(method) != UNIDENTIFIED;
	}
	
}
