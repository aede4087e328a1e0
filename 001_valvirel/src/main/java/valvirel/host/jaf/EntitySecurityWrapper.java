/*
 * Abstract generic base; subclasses pass the wrapped entity of type T to its protected
 * constructor.
 */
package valvirel.host.jaf;

/**
 * Wraps a guest entity (a file, a socket, ...) with the rule checks made on it.
 */
public abstract class EntitySecurityWrapper<T> {

	protected EntitySecurityWrapper(T entityToWrap) {
	}
}
