/*
 * Immutable pair of a URI and an input name that identifies a validation target, equal when both
 * strings are equal; the empty name stands for any name.
 */
package valvirel.core.armr.http;

import drlvm.unsafe.Inaccessible;

/**
 * A request URI and an input name, such as a parameter name.
 */
@Inaccessible
final class InputValidationKey {

	private final String uri;
	private final String name;

	private InputValidationKey(final String uri, final String name) {
		this.uri = uri;
		this.name = name;
	}

	static InputValidationKey keyFor(final String uri, final String name) {
		return new InputValidationKey(uri, name);
	}

	String getUri() {
		return uri;
	}

	String getName() {
		return name;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof InputValidationKey)) {
			return false;
		}
		final InputValidationKey other = (InputValidationKey) o;
		return uri.equals(other.uri) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		// Combines the two hashes with the usual multiplier 31. Both fields must be non-null,
		// since equals and hashCode call methods on them.
		return 31 * uri.hashCode() + name.hashCode();
	}
}
