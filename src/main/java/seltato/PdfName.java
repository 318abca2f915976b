/*
 * Holds a PDF name without its slash and writes it back in PDF syntax, escaping the bytes a name
 * cannot carry literally. Names compare and hash by their text, so a PdfName also equals a plain
 * String with the same text.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * A PDF name; it holds the name without its leading slash.
 */
public class PdfName extends PdfObject {
	private static final String DELIMITERS = "()<>[]{}/%#";

	private final String name;

	public PdfName(String pdfName) throws ParseException {
		if (pdfName == null || !pdfName.startsWith("/")) {
			throw new ParseException("A name must start with '/': " + pdfName, 0);
		}
		name = pdfName.substring(1);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return name;
	}

	@Override
	public boolean isName(String n) {
		return name.equals(n);
	}

	public boolean isType(String type) {
		return name.equals(type);
	}

	@Override
	public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
		out.write('/');
		for (char c : name.toCharArray()) {
			// Characters above 0xFF are written as their UTF-8 bytes; all others become a single
			// byte, so Latin-1 characters are not UTF-8 encoded.
			byte[] bytes = c > 0xFF ? String.valueOf(c).getBytes(StandardCharsets.UTF_8) : new byte[] {(byte)c};
			for (byte b : bytes) {
				int v = b & 0xFF;
				// Bytes outside the printable range '!'..'~', and the delimiters including '#',
				// become #XX hex; a space, for example, is written as #20.
				if (v < '!' || v > '~' || DELIMITERS.indexOf(v) >= 0) {
					out.write(String.format("#%02X", v).getBytes(StandardCharsets.US_ASCII));
				} else {
					out.write(v);
				}
			}
		}
	}

	@Override
	public PdfName copy() {
		try {
			PdfName c = new PdfName("/" + name);
			c.updateOffsets(objectNumber, generation);
			return c;
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PdfName) {
			return ((PdfName)o).name.equals(name);
		}
		return name.equals(o);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
