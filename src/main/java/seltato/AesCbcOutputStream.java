package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Collects data and writes the initialization vector followed by the AES-CBC encrypted data on close.
 */
public class AesCbcOutputStream extends OutputStream {
	private final OutputStream out;
	private final AesKey key;
	private final byte[] iv;
	private final boolean noPadding;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public AesCbcOutputStream(OutputStream out, AesKey key, byte[] iv, boolean encrypt, boolean noPadding) {
		this.out = out;
		this.key = key;
		this.iv = iv;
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

	@Override
	public void close() throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(this.noPadding ? "AES/CBC/NoPadding" : "AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, this.key.getKey(), new IvParameterSpec(this.iv));
			this.out.write(this.iv);
			this.out.write(cipher.doFinal(this.buffer.toByteArray()));
		} catch (Exception e) {
			throw new IOException("AES encryption failed: " + e.getMessage(), e);
		}
		this.out.close();
	}
}
