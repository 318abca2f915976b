/*
 * Wraps a JDK SHA-256 MessageDigest; digest returns the hash of all data passed to update and
 * resets it for the next hash.
 */
package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest.
 */
public class Sha256Hash {
	private final MessageDigest md;

	public Sha256Hash() {
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public byte[] digest() {
		return md.digest();
	}
}
