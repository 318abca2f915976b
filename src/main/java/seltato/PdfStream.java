package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * A PDF literal string "( ... )". It holds the bytes of the string; its text is the password of a
 * {@link PasswordProvider}.
 */
public class PdfStream extends PdfObject implements PasswordProvider {
	protected byte[] data;

	/** The encryption to decrypt the string with once it gets its object number. */
	PdfEncryption decryptWith;

	/** PDFDocEncoding's characters for the bytes 0x80 to 0xA0 (0x9F is undefined and kept as it is). */
	private static final String PDF_DOC_ENCODING_80 = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203A"
			+ "\u2212\u2030\u201E\u201C\u201D\u2018\u2019\u201A\u2122\uFB01\uFB02\u0141\u0152\u0160\u0178\u017D"
			+ "\u0131\u0142\u0153\u0161\u017E\u009F\u20AC";

	public PdfStream(String text) {
		// Plain bytes are used only if every character maps to itself in PDFDocEncoding. Otherwise
		// the text is UTF-16BE behind FE FF, so "€" gives FE FF 20 AC.
		if (text.chars().allMatch(c -> c <= 0xFF && pdfDocChar(c) == c)) {
			data = text.getBytes(StandardCharsets.ISO_8859_1);
		} else {
			byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
			data = new byte[utf16.length + 2];
			data[0] = (byte)0xFE;
			data[1] = (byte)0xFF;
			System.arraycopy(utf16, 0, data, 2, utf16.length);
		}
	}

	public PdfStream(byte[] bytes) {
		// The array is kept, not copied.
		data = bytes;
	}

	/**
	 * Read the body of a literal string after its opening parenthesis up to the matching closing one.
	 *
	 * @param in the input, standing after the "("
	 * @param enc the encryption to decrypt the string with, or null
	 * @param raw true to never decrypt the string
	 * @throws ParseException if the string does not end
	 */
	public PdfStream(InputStream in, PdfEncryption enc, boolean raw) throws ParseException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			// Counts unescaped parentheses so that balanced pairs stay in the text: "(a(b)c)"
			// gives "a(b)c".
			int depth = 1;
			int c = in.read();
			while (true) {
				if (c < 0) {
					throw new ParseException("Unterminated string", 0);
				}
				if (c == '\\') {
					c = in.read();
					int octal = Character.digit(c, 8);
					// Takes up to three octal digits: "\101" gives 'A'. write keeps the low byte,
					// so "\777" gives 0xFF.
					if (octal >= 0) {
						int v = octal;
						for (int i = 0; i < 2; i++) {
							c = in.read();
							octal = Character.digit(c, 8);
							if (octal < 0) break;
							v = v * 8 + octal;
						}
						bout.write(v);
						// The non-octal character just read is handled by the loop without another
						// read.
						if (octal < 0) continue;
					} else if (c == '\r') {
						c = in.read();
						if (c != '\n') continue;
					} else if (c != '\n') {
						int i = "nrtbf".indexOf(c);
						// An unknown escape keeps its character, so "\(" gives "(".
						bout.write(i >= 0 ? "\n\r\t\b\f".charAt(i) : c);
					}
				} else if (c == '\r') {
					// An unescaped CR or CR LF becomes a single LF.
					bout.write('\n');
					c = in.read();
					if (c != '\n') continue;
				} else {
					if (c == '(') {
						depth++;
					} else if (c == ')' && --depth == 0) {
						break;
					}
					bout.write(c);
				}
				c = in.read();
			}
		} catch (IOException e) {
			throw new ParseException("Could not read string: " + e.getMessage(), 0);
		}
		data = bout.toByteArray();
		if (!raw) {
			// Decryption waits for updateOffsets, because the key needs the object number.
			decryptWith = enc;
		}
	}

	@Override
	public void updateOffsets(int objectNumber, int generation) {
		super.updateOffsets(objectNumber, generation);
		if (decryptWith != null) {
			try {
				// Decrypts only once, since decryptWith is cleared. On failure the error is logged
				// and the data stays as read.
				data = decryptWith.decryptObject(data, objectNumber, generation, true);
			} catch (ParseException e) {
				Logger.logThrowableWithMessage(e, "Cannot decrypt string of object " + objectNumber);
			}
			decryptWith = null;
		}
	}

	public byte[] getRawBytes() {
		return data;
	}

	public byte[] getDecryptedData() throws ParseException {
		return data;
	}

	public String getString() {
		// A leading FE FF means UTF-16BE and EF BB BF means UTF-8; anything else is read as
		// PDFDocEncoding.
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
			return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
		}
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
		}
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			text.append(pdfDocChar(b & 0xFF));
		}
		return text.toString();
	}

	/** The character of a PDFDocEncoding byte. */
	private static char pdfDocChar(int b) {
		// Bytes 0x80 to 0xA0 come from the table; every other byte maps to the same code point.
		return b >= 0x80 && b <= 0xA0 ? PDF_DOC_ENCODING_80.charAt(b - 0x80) : (char)b;
	}

	public String getValue() {
		return getString();
	}

	@Override
	public String getPassword() {
		return getString();
	}

	/** True when pw is the whole text or one whole part of it between "; " separators. */
	@Override
	public boolean verifyPassword(String pw) {
		// For "a; b", both "a" and "b" match, but "a;b" does not.
		return Arrays.asList(getString().split("; ")).contains(pw);
	}

	@Override
	public byte[] getKey() {
		return data;
	}

	/**
	 * The bytes to write: the data, encrypted with the object's number when an encryption is given.
	 */
	protected final byte[] encoded(PdfEncryption enc) throws IOException {
		try {
			// Encrypts with this object's number and generation; without enc the data is written
			// unchanged.
			return enc == null ? data : enc.encrypt(data, objectNumber, generation, true);
		} catch (ParseException e) {
			throw new IOException("String could not be encrypted: " + e.getMessage(), e);
		}
	}

	@Override
	public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
		out.write('(');
		out.write(PdfEncryption.escapeString(encoded(enc), true));
		out.write(')');
	}

	@Override
	public PdfStream copy() {
		// The copy gets cloned bytes and no decryptWith, so its updateOffsets never decrypts.
		PdfStream c = new PdfStream(data.clone());
		c.updateOffsets(objectNumber, generation);
		return c;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfStream && Arrays.equals(((PdfStream)o).data, data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		return getString();
	}
}
