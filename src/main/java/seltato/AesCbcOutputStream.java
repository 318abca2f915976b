package seltato;

import java.io.OutputStream;

/**
 * An {@link AesOutputStream} with a given initialization vector.
 */
public class AesCbcOutputStream extends AesOutputStream {

	public AesCbcOutputStream(OutputStream out, AesKey key, byte[] iv, boolean encrypt, boolean noPadding) {
		super(out, key, iv, encrypt, noPadding);
	}
}
