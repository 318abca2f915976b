/*
 * Wraps a JDK MD5 MessageDigest: update calls collect data until a digest call returns the hash
 * and resets the state.
 */
package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest.
 */
public class Md5Hash {
	private final MessageDigest md;

	public Md5Hash() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is reached only on a broken runtime.
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	public byte[] digest() {
		return md.digest();
	}

	/**
		Adds the data and returns the digest.
	*/
	public byte[] digest(byte[] data) {
		return md.digest(data);
	}
}
