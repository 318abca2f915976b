package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Collects data and on finish writes it AES-CBC processed to the underlying stream: encrypted, with the
 * initialization vector (the given one, else a random one) in front, or decrypted, the first 16 bytes of the data
 * being the initialization vector.
 */
public class AesOutputStream extends OutputStream {
	private final OutputStream out;
	private final AesKey key;
	private final byte[] iv;
	private final boolean encrypt;
	private final boolean noPadding;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public AesOutputStream(OutputStream out, AesKey key, boolean encrypt, boolean noPadding) {
		this(out, key, null, encrypt, noPadding);
	}

	protected AesOutputStream(OutputStream out, AesKey key, byte[] iv, boolean encrypt, boolean noPadding) {
		this.out = out;
		this.key = key;
		this.iv = iv;
		this.encrypt = encrypt;
		this.noPadding = noPadding;
	}

	@Override
	public void write(int b) {
		this.buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		this.buffer.write(b, off, len);
	}

	/**
	 * Encrypts or decrypts the collected data into the underlying stream.
	 * @throws IOException if the data cannot be processed
	 */
	public void finish() throws IOException {
		// The buffer is emptied here, so a later finish, including the one close makes, works only
		// on what was written since.
		byte[] data = this.buffer.toByteArray();
		this.buffer.reset();
		try {
			Cipher cipher = Cipher.getInstance(this.noPadding ? "AES/CBC/NoPadding" : "AES/CBC/PKCS5Padding");
			if (this.encrypt) {
				// A given IV is used as is; otherwise a fresh random 16-byte IV, the AES block
				// size, is made for each finish.
				byte[] iv = this.iv != null ? this.iv : new byte[16];
				if (this.iv == null) new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, this.key.getKey(), new IvParameterSpec(iv));
				// The IV goes out ahead of the ciphertext so that decryption can take it from the
				// first 16 bytes.
				this.out.write(iv);
				this.out.write(cipher.doFinal(data));
			} else {
				// Decryption needs at least 16 bytes for the IV. With NoPadding the remainder must
				// also be a whole number of 16-byte blocks.
				cipher.init(Cipher.DECRYPT_MODE, this.key.getKey(), new IvParameterSpec(data, 0, 16));
				this.out.write(cipher.doFinal(data, 16, data.length - 16));
			}
		} catch (Exception e) {
			// Every cipher failure, including short input, reaches the caller as an IOException.
			throw new IOException("AES failed: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		finish();
		this.out.close();
	}
}
