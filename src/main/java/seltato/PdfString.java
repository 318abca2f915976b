/*
 * Wraps bytes as a PDF hex string. writeTo passes them through the inherited encoded step for the
 * given encryption before hex-encoding them, and copy clones the bytes and keeps the object number
 * and generation.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A PDF hex string "&lt; ... &gt;".
 */
public class PdfString extends PdfStream {

	public PdfString(byte[] bytes) {
		super(bytes);
	}

	public byte[] getBytes() {
		return data;
	}

	public void setValue(byte[] bytes) {
		data = bytes;
	}

	@Override
	public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
		out.write(("<" + HexUtils.encode(encoded(enc)) + ">").getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public PdfString copy() {
		PdfString c = new PdfString(data.clone());
		c.updateOffsets(objectNumber, generation);
		return c;
	}
}
