/*
 * Wraps raw AES key bytes in a JCE SecretKeySpec after checking the length, so only keys of 16, 24
 * or 32 bytes reach the cipher code.
 */
package seltato;

import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key of 16, 24 or 32 bytes.
 */
public class AesKey {
	private final SecretKeySpec key;

	public AesKey(byte[] key) throws CryptoException {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new CryptoException("AES key must have 16, 24 or 32 bytes");
		}
		this.key = new SecretKeySpec(key, "AES");
	}

	SecretKeySpec getKey() {
		return this.key;
	}
}
