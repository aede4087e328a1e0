package valvirel.host.jaf;

/**
 * Wraps a guest entity (a file, a socket, ...) with the rule checks made on it.
 */
public abstract class EntitySecurityWrapper<T> {

	protected final T wrappedEntity;

	protected EntitySecurityWrapper(T entityToWrap) {
		this.wrappedEntity = entityToWrap;
	}
}
