/*
 * Wraps an entity and answers its file read and write checks through a
 * FileRuleCachedSecurityInterceptor built from the same parameter. A separate, deprecated exec
 * check starts as the NOOP interceptor and is replaced only when addLegacyInterceptor is called
 * with FILE_EXEC.
 */
package valvirel.host.jaf;

import valvirel.core.armr.file.cache.FileRuleCachedSecurityInterceptor;
import valvirel.core.jaf.RuleType;

public class FileEntitySecurityWrapper<T> extends EntitySecurityWrapper<T> {

	private final FileRuleCachedSecurityInterceptor interceptor;
	private final String parameterToIntercept;
	
	private LegacyCachedSecurityInterceptor legacyinterceptorFileExec = LegacyCachedSecurityInterceptor.NOOP;

    public FileEntitySecurityWrapper(T entityToWrap, String parameterToIntercept) {
        super(entityToWrap);
        this.parameterToIntercept = parameterToIntercept;
        this.interceptor = new FileRuleCachedSecurityInterceptor(parameterToIntercept);
    }

    public boolean canRead() {
		return interceptor.isFileReadAllowed();
	}

	public boolean canWrite() {
		return interceptor.isFileWriteAllowed();
	}
	
	@Deprecated
	public void addLegacyInterceptor(RuleType type) {
		switch (type) {
			case FILE_EXEC:
				legacyinterceptorFileExec = new LegacyCachedSecurityInterceptor(type, this.parameterToIntercept);
				break;
				
			default:
				// Any type other than FILE_EXEC is rejected here, and the current exec interceptor
				// stays as it was.
				throw new UnsupportedOperationException("Invalid type " + type);
		}
	}
	
	@Deprecated
	public boolean isAllowedFileExec() {
		return legacyinterceptorFileExec.isAllowed();
	}
	
}
