/*
 * Immutable key/value pair for a CEF extension, with static helpers that copy one or many pairs
 * onto an event through CefEvent.addExtension, where null parts and redacted keys are dropped.
 */
package valvirel.core.logging;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public final class CefExtensionValue {
		
	public static final CefExtensionValue[] EMPTY_ARRAY = new CefExtensionValue[0];
	
	public static void appendExtension(CefEvent event, CefExtensionValue extValue){
		event.addExtension(extValue.extension, extValue.value);
	}
	
	public static void appendExtensions(CefEvent event, CefExtensionValue[] extValues){
		for(CefExtensionValue eachExtValue : extValues){
			event.addExtension(eachExtValue.extension, eachExtValue.value);
		}
	}
	
    public final String extension;
    
	public final String value;
	
	public CefExtensionValue(String extension, String value){
		this.extension = extension;
		this.value = value;
	}

}
