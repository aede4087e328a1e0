package valvirel.core.jaf.redirect;

import drlvm.unsafe.Inaccessible;

import java.net.URI;
import java.net.URISyntaxException;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;

/*
 * The RedirectBackend class is a supportive class that contains the actual logic
 * for verifying whether a HTTP redirection is illegal. It works closely with the
 * Redirect Jaf to verify if a request is an HTTP redirection attack.
 */
@Inaccessible
public class RedirectBackend
{
	private static final boolean ATTACK = true;
	private static final boolean NO_ATTACK = false;
	
	/**
	 * Verifies whether Redirect Jaf rules are enabled
	 * @return True if Redirect Jaf rules are enabled, otherwise False is returned
	 */
	public boolean isRuleEnabled()
	{
		return !RuleSet.getRuleSet(RuleType.REDIRECT_SERVLET).isEmpty();
	}
	
	/**
	 * Retrieves the enabled Redirect rule if one exists
	 * @return If enabled, the Redirect jaf rule is returned
	 * otherwise a null value is returned.
	 */
	private RedirectRule getRule()
	{
		return (RedirectRule) ((RedirectRuleSet) RuleSet.getRuleSet(RuleType.REDIRECT_SERVLET)).getRule(null);
	}

	/**
	 *  Validate whether a given URL is an attack according to the Policy.
	 * @param url - The URL to be tested.
	 * @return true if the URL is an attack, false otherwise.
	 */	
	public boolean isRedirectAttack(String url, String localIpAddress, String localName, String serverName)
	{
		// A null URL is treated as empty and surrounding whitespace is dropped, so empty or
		// untainted input returns before any rule lookup.
		url = (url != null)? url.trim(): "";
		if(url.length() == 0 || !TaintBackend.isTainted(url))
			return NO_ATTACK;
		
		return verify(url, localIpAddress, localName, serverName); 
	}

	/*
	 * The verify function is the entry point to the Detailed Forwarding logic. When Redirect Jaf 
	 * rules are configured, the verify function checks the following:
	 *  -	whether the URL redirection attack is based on data originating from an external
	 *  	source (i.e. is not a Self or Sibling).
	 *  -	whether the URL being forwarded contains 'Tainted Data' originating from a source
	 *  	that is specified in the Redirect Jaf rules.
	 *  -	Lastly the URL is verified to be conform with Policy (allowed/denied).
	 */
	boolean verify(String url, String localIpAddress, String localName, String serverName)
	{
		RedirectRule rule = getRule();
		if(rule == null) 
			return NO_ATTACK;
		
		// A URL with no parsable host, such as "/home", yields serverName here, which the first
		// check below then treats as no attack.
		String hostName = getHostName(url, serverName);
		if(!checkExternalRedirectAttack(hostName, localIpAddress, serverName, rule))
			return NO_ATTACK;

		// An event is logged for every tainted external host, whether the rule allows or denies
		// it.
		rule.logEvent(url, TaintData.getTaintData(hostName, rule.getTaintSources().getSources()), localIpAddress, localName, serverName);
		
		// An attack is reported only when the rule's action is not allow.
		return !rule.isAllowed();
	}
	
	private boolean checkExternalRedirectAttack(String hostName, String localIpAddress, String serverName, RedirectRule rule)
	{
		// The server name is compared ignoring case, but the local IP address must match exactly.
		if(hostName.equalsIgnoreCase(serverName) || hostName.equals(localIpAddress)) return NO_ATTACK;
		
		// A tainted URL is not enough: the host part itself must carry taint from a source listed
		// in the rule.
		if(!isTainted(rule, hostName)) return NO_ATTACK;
		
		if(rule.shouldExcludeSubdomains())
		{
			if(NetworkUtils.isSameRootDomain(serverName, hostName)) return NO_ATTACK;
		}
		
		return ATTACK;
	}
	
	private boolean isTainted(RedirectRule rule, String hostName)
	{
		TaintData[] taintData = getTaintData(hostName);
		return (taintData != null)? rule.getTaintSources().presentIn(taintData): false;
	}
	
	TaintData[] getTaintData(String str)
	{
		return TaintBackend.getTaintData(str);
	}
	
	/*
	 * Parse the URL in order to determine the external host name parts. 
	 * Additionally, the tainting meta data from the URL is propagated to the external 
	 * parts of the URL such that the origin of the received URL can be determined.
	 */
    protected String getHostName(String urlStr, String defaultHost) 
    {
    	String hostName = null;
    	
    	// A syntax error leaves hostName null so that the "http:" fallback below is tried.
    	try { hostName = new URI(urlStr).getHost(); } catch(URISyntaxException e) { }
    	if(hostName == null)
    	{
	        String prefix = "http:";
	    	if(urlStr.regionMatches(true, 0, prefix, 0, prefix.length()))
	    	{
	    		int firstLetter = StringUtils.indexOfFirstLetterOrDigit(urlStr, prefix.length());
	    		if(firstLetter > -1)
	    		{
	    			int start = firstLetter;
	    			int encodedIndex = urlStr.indexOf('%', prefix.length());
	    			if(encodedIndex > -1)
	    				start = Math.min(firstLetter, encodedIndex);
	    			hostName = urlStr.substring(start);
	    		}
			}
    	}
    	
        // If no host is found, the caller's default is used.
        return (hostName != null)? propagateURLTaintDataToHost(urlStr, hostName): defaultHost;
    }

    private String propagateURLTaintDataToHost(String urlStr, String hostName)
    {
    	/* Verify whether hostname matches a substring within the URL, when no match is found the hostName is returned. 
    	 * If found, a subset of the URL's tainting meta data is applied on the substring matching the hostName 
    	 * and a tainted string is returned.
    	 */
    	int indexOfHost = urlStr.indexOf(hostName); 
		// Taint is carried over only when the host occurs after index 0. A host at the start, or
		// one not found as a substring, is returned unchanged.
		if(indexOfHost > 0)
    	{
    		TaintData[] taintDataOfUrl = TaintBackend.getTaintData(urlStr);
    		// Only the URL's taint over the host's own character range is copied, starting at
    		// indexOfHost for hostName.length() characters.
    		return TaintBackend.isTainted(taintDataOfUrl, indexOfHost, indexOfHost + hostName.length())?
    				TaintBackend.newTaintedString(hostName, TaintBackend.copyOf(taintDataOfUrl, indexOfHost, hostName.length())):
    				hostName;
    	}
		return hostName;
    }
}
