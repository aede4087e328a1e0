/*
 * Builds descriptions of where tainted data came from and emits them as CEF extension key/value
 * pairs. Static factories return one of three private subclasses: a fixed label under the key
 * "taintData", a snapshot of the current servlet request, or given extension values. Each subclass
 * gives the same pairs two ways, written straight into a CefEvent or returned as a list, with the
 * same keys in the same order.
 */
package valvirel.core.tainting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.servlet.ServletServiceEvent;

public abstract class TaintDescription {
	
	public static TaintDescription fromLabel(String label) {
		return new TaintDescriptionFromLabel(label);
	}
	
	public static TaintDescription fromServletThreadEvent(ThreadEvent event) {
		return new TaintDescriptionOfServletRequest(event);
	}
	
	public static TaintDescription fromValue(CefExtensionValue value) {
		return new TaintDescriptionFromValues(new CefExtensionValue[] { value });
	}
	
	/**
	 * Checks run in order: when taint metadata is disabled a fixed label is returned without
	 * looking up the request; otherwise a missing current servlet event gives another fixed label,
	 * and only then are the request's values captured.
	 */
	public static TaintDescription getHttpServletMetadata() {
		if (TaintData.IS_DISABLED_TAINT_METADATA) 
			return DISABLED_HEADER_DESCIPTION;
		
		ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		
		if (currentEvent == null)
			return UNAVAILABLE_HEADER_DESCIPTION;
		
		return fromServletThreadEvent(currentEvent);
	}
	
	public static final TaintDescription DISABLED_DESCRIPTION = fromLabel("Request metadata is disabled");
	
	private static final TaintDescription DISABLED_HEADER_DESCIPTION = fromLabel("Header metadata is disabled");
	
	public static final TaintDescription UNAVAILABLE_REQUEST_DESCIPTION = fromLabel("Request metadata is unavailable"); 
	
	private static final TaintDescription UNAVAILABLE_HEADER_DESCIPTION = fromLabel("Header metadata is unavailable");
	
	/**
	 * Carries no data: writing adds no extension, and the list is an immutable empty one.
	 */
	public static final TaintDescription EMPTY = new TaintDescription() {

		@Override
		public void writeTo(CefEvent cefEntry) {
		}

		@Override
		public List<CefExtensionValue> getExtensionValues() {
			return Collections.emptyList();
		}
	};
	
	/**
	 * Implementations add to the event exactly the pairs that getExtensionValues returns.
	 */
	public abstract void writeTo(CefEvent cefEntry);
	public abstract List<CefExtensionValue> getExtensionValues();

	private static class TaintDescriptionFromLabel extends TaintDescription {
		private final String taintDescription;
		
		private TaintDescriptionFromLabel(String label) {
			// A null label is stored as an empty string, so the taintData key is still written
			// without a null value.
			this.taintDescription = label != null ? label : "";
		}
		
		@Override
		public void writeTo(CefEvent cefEntry) {
			cefEntry.addExtension("taintData", taintDescription);
		}

		
		@Override
		public List<CefExtensionValue> getExtensionValues() {
			return Collections.singletonList(new CefExtensionValue("taintData", taintDescription));
		}

	}
	
	private static class TaintDescriptionOfServletRequest extends TaintDescription {
		private final String httpReqestUri;
		private final String sessionId;
		private final String requestRemoteUser;
		private final String cookiesCsv;
		private final String remoteIpAddress;
		
		/**
		 * Reads the five request values once, when the description is made, so later writes show
		 * the request as it was then; any of them may be null.
		 */
		private TaintDescriptionOfServletRequest(ThreadEvent event) {
			this.httpReqestUri = ServletServiceEvent.getCurrentHttpRequestURI(event);
			this.sessionId = ServletServiceEvent.getCurrentHttpSessionID(event);
			this.requestRemoteUser = ServletServiceEvent.getCurrentRequestRemoteUser(event);
			this.cookiesCsv = ServletServiceEvent.getHttpCookiesCsv(event);		
			this.remoteIpAddress = ServletServiceEvent.getCurrentRequestRemoteIpAddress(event);
		}

		@Override
		public void writeTo(CefEvent cefEntry) {
			// Null values are skipped, so a request without a session or cookies simply lacks
			// those keys.
			if (httpReqestUri != null) 
				cefEntry.addExtension("httpRequestUri", httpReqestUri);
			
			if (sessionId != null)
				cefEntry.addExtension("httpSessionId", sessionId);
			
			if (requestRemoteUser != null) 
				cefEntry.addExtension("httpRemoteUser", this.requestRemoteUser);
			
			if (cookiesCsv != null)
				cefEntry.addExtension("httpCookies", this.cookiesCsv);
			
			if (remoteIpAddress != null)
				cefEntry.addExtension("remoteIpAddress", remoteIpAddress);
		}
		
		@Override
		public List<CefExtensionValue> getExtensionValues() {
			// Capacity 5 matches the five optional fields; with all of them null the list is
			// empty.
			List<CefExtensionValue> result = new ArrayList<CefExtensionValue>(5);
			
			if (httpReqestUri != null) 
				result.add(new CefExtensionValue("httpRequestUri", httpReqestUri));
			
			if (sessionId != null)
				result.add(new CefExtensionValue("httpSessionId", sessionId));
			
			if (requestRemoteUser != null) 
				result.add(new CefExtensionValue("httpRemoteUser", requestRemoteUser));
			
			if (cookiesCsv != null)
				result.add(new CefExtensionValue("httpCookies", cookiesCsv));
			
			if (remoteIpAddress != null)
				result.add(new CefExtensionValue("remoteIpAddress", remoteIpAddress));
			
			return result;
		}

	}
	
	private static class TaintDescriptionFromValues extends TaintDescription {
		private final CefExtensionValue[] values;
		
		/**
		 * Keeps the given array itself, not a copy; fromValue passes a one-element array.
		 */
		public TaintDescriptionFromValues(CefExtensionValue[] values) {
			this.values = values;
		}
		
		@Override
		public void writeTo(CefEvent cefEntry) {
			for (CefExtensionValue value:values)
				cefEntry.addExtension(value.extension, value.value);
		}
		
		@Override
		public List<CefExtensionValue> getExtensionValues() {
			// Arrays.asList gives a fixed-size list backed by that array, so set writes through to
			// it and add or remove throws.
			return Arrays.asList(values);
		}
	}
	
}
