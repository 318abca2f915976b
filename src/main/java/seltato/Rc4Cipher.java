package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 (ARCFOUR) cipher; every call of process starts with a fresh cipher state.
 */
public class Rc4Cipher {
	private final SecretKeySpec key;

	public Rc4Cipher(byte[] key) {
		this.key = new SecretKeySpec(key, "ARCFOUR");
	}

	/**
	 * Encrypts or decrypts the data (RC4 is symmetric).
	 * @param data the input
	 * @return the processed bytes
	 */
	public byte[] process(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, this.key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("RC4 failed: " + e.getMessage(), e);
		}
	}
}
