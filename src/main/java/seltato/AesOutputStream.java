package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Collects AES-CBC encrypted data whose first 16 bytes are the initialization vector,
 * and writes the decrypted data to the underlying stream on finish.
 */
public class AesOutputStream extends OutputStream {
	private final OutputStream out;
	private final AesKey key;
	private final boolean noPadding;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public AesOutputStream(OutputStream out, AesKey key, boolean encrypt, boolean noPadding) {
		this.out = out;
		this.key = key;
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
	 * Decrypts the collected data into the underlying stream.
	 * @throws IOException if the data cannot be decrypted
	 */
	public void finish() throws IOException {
		byte[] data = this.buffer.toByteArray();
		this.buffer.reset();
		try {
			Cipher cipher = Cipher.getInstance(this.noPadding ? "AES/CBC/NoPadding" : "AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, this.key.getKey(), new IvParameterSpec(data, 0, 16));
			this.out.write(cipher.doFinal(data, 16, data.length - 16));
		} catch (Exception e) {
			throw new IOException("AES decryption failed: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		finish();
		this.out.close();
	}
}
