/*
 * Thin wrapper over X500Principal that gives names value equality and RFC 2253 text.
 */
package seltato;

import javax.security.auth.x500.X500Principal;

/**
 * X.500 distinguished name.
 */
public class DistinguishedName {
	private final X500Principal principal;

	DistinguishedName(X500Principal principal) {
		this.principal = principal;
	}

	DistinguishedName(byte[] der) {
		// X500Principal throws IllegalArgumentException when the bytes are not a valid DER name.
		this(new X500Principal(der));
	}

	/**
		Returns the name as RFC 2253 string.
	*/
	public String stringValue() {
		return getName();
	}

	public String getName() {
		return principal.getName();
	}

	byte[] getEncoded() {
		return principal.getEncoded();
	}

	@Override
	public boolean equals(Object other) {
		// X500Principal compares canonical forms, so differences in case and spacing within
		// attribute values do not break equality.
		return other instanceof DistinguishedName && principal.equals(((DistinguishedName) other).principal);
	}

	@Override
	public int hashCode() {
		return principal.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
