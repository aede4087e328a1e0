/*
 * Attaches taint marks to strings, string arrays, lists, string buffers and request parameters
 * through TaintBackend. Each path first checks that tainting is on and the relevant source is
 * enabled; setTainted and taintString use this tainter's own source, while the taintParameter
 * methods always use the HTTP servlet source and taint data for the current request.
 */
package valvirel.core.tainting;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.servlet.TaintDataFactory;

public class Tainter {	
	private final TaintSource taintSource;
	
	public Tainter(TaintSource taintSource) {
		this.taintSource  = taintSource;
	}

	public TaintSource getSource() {
		return taintSource;
	}
	
	/**
	 * Returns the same instance when null, when tainting is off or when it already carries taint;
	 * otherwise a new tainted string.
	 */
	public String setTainted(String string) {
		if ((string == null) || !isTaintingEnabled() || isStringTainted(string))
			return string;
		return taintString(string);
	}
	
	public Object setTainted(Object object) {
		if ((object == null) || !isTaintingEnabled()) {
			return object;
		}
		if (object instanceof String)
			return setTainted((String)object);
		
		// Arrays and lists are changed in place and the same container is returned.
		if (object instanceof String[]) {
			String[] arr = (String[])object;
			for (int i = 0 ; i < arr.length ; i++)
				arr[i] = setTainted(arr[i]);
			return arr;
		}
		
		if (object instanceof Collection<?>) {
			try {
				Collection<?> col = (Collection<?>)object;
				
				// A tainted string is a new instance: a list takes it in place of the plain one.
				if (col instanceof List<?>) {
					// ListIterator.set puts each new string at its position; an unmodifiable list
					// throws, which is caught below, leaving earlier entries already replaced.
					for (ListIterator<Object> it = ((List<Object>)col).listIterator(); it.hasNext();) {
						it.set(setTainted(it.next()));
					}
					return object;
				}
				for (Object obj:col) {
					setTainted(obj);
				}
				return object;
			}
			catch (RuntimeException ex) {
				return object;
			}
		}
		return object;
	}
	
	public String taintString(String string) {
		if (!TaintBackend.isTaintSourceEnabled(taintSource))
			return string;
		
		// The description is taken from the current servlet event at the moment of tainting.
		return TaintBackend.newTaintedString(string, new TaintData(taintSource, ServletServiceEvent.extractTaintDescription()));
	}
	
	public boolean isStringTainted(String string) {
		return TaintBackend.isTainted(string);
	}

	public boolean isTaintingEnabled() {
		return TaintBackend.isTaintingEnabled();
	}
	
	public String taintParameter(String str) {		
		if ((str == null) || !TaintBackend.isTaintingEnabled())
			return str;
		
		if (!TaintBackend.isTaintSourceEnabled(TaintSource.HTTP_SERVLET))
			return str;
		
		return TaintBackend.newTaintedString(str, TaintDataFactory.createTaintDataForCurrentServletRequest());
	}

	public StringBuffer taintParameter(StringBuffer buf) {
		if ((buf == null) || !TaintBackend.isTaintingEnabled())
			return buf;
		
		if (!TaintBackend.isTaintSourceEnabled(TaintSource.HTTP_SERVLET) || TaintBackend.isTainted(buf))
			return buf;

		// Marks every char from 0 to the buffer's length in place; a buffer that already has taint
		// is left as it is.
		TaintBackend.setTainted(buf, 0, buf.length(), TaintDataFactory.createTaintDataForCurrentServletRequest());
		return buf;
	}

	public String[] taintParameters(String[] str) {
		if(!isTaintingEnabled()) return str;
		
		if (str != null) {
			for (int i=0;i<str.length;i++) {
				// Null entries pass through untouched.
				str[i] = taintParameter(str[i]);
			}
		}
		return str;
	}
}
