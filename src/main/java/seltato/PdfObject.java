package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * Base of all PDF objects. A direct object holds the number of the indirect object that contains it.
 */
public abstract class PdfObject {
	/**
	 * For a direct object these name the enclosing indirect object; they are 0 until set.
	 */
	protected int objectNumber, generation;

	/** The keyword null. */
	public static final PdfObject NULL = new PdfObject() {
		@Override
		public PdfObject copy() {
			return this;
		}

		@Override
		public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
			out.write(new byte[] {'n', 'u', 'l', 'l'});
		}

		@Override
		public void updateOffsets(int objectNumber, int generation) {
		}

		@Override
		public boolean isDirect() {
			return true;
		}

		@Override
		public String toString() {
			return "null";
		}
	};

	/**
	 * Read one object at the next token.
	 *
	 * @param t the lexer
	 * @param in the input the lexer reads
	 * @param doc the document
	 * @param readStreamData true if a dictionary reads the stream data that follows it
	 * @param reserved no behaviour
	 * @param isHash true for the value of /O, /U, /OE or /UE: a literal string is never decrypted
	 * @param encrypted true if the strings and streams of this object are encrypted
	 * @return the object
	 * @throws ParseException bad syntax or end of data
	 */
	public static PdfObject parse(PdfLexer t, PdfInputStream in, BaseDocument doc, boolean readStreamData,
			boolean reserved, boolean isHash, boolean encrypted) throws ParseException {
		try {
			t.nextToken();
			switch (t.type) {
			case '[':
				return new PdfArray(t, in, doc);
			case '(':
				if (isHash) {
					return new EncryptedStream(in, null);
				}
				return new PdfStream(in, encrypted ? doc.getEncryption() : null, false);
			case '<':
				// One byte of lookahead tells "<<" from a hex string; reset returns that byte to
				// readHex.
				in.mark(1);
				if (in.read() == '<') {
					return new PdfDictionary(t, in, doc, readStreamData, encrypted);
				}
				in.reset();
				PdfString hex = new PdfString(readHex(in));
				// Decryption waits for updateOffsets, because the key depends on the object
				// number.
				if (encrypted && !isHash) {
					hex.decryptWith = doc.getEncryption();
				}
				return hex;
			case '/':
				t.nextToken();
				if (t.type != -3) {
					throw new ParseException("Name expected at " + t.position, 0);
				}
				return new PdfName("/" + decodeName(t.value));
			case -3:
				return parseWord(t);
			case -2:
				throw new ParseException("Unexpected end of data", 0);
			default:
				throw new ParseException("Unexpected character '" + (char)t.type + "' at " + t.position, 0);
			}
		} catch (IOException e) {
			throw new ParseException("Could not read object: " + e.getMessage(), 0);
		}
	}

	private static PdfObject parseWord(PdfLexer t) throws IOException, ParseException {
		String v = t.value;
		if (v.equals("true")) return new PdfBoolean(true);
		if (v.equals("false")) return new PdfBoolean(false);
		if (v.equals("null")) return NULL;
		if (v.matches("[+-]?\\d+")) {
			// A reference such as "12 0 R" needs two tokens of lookahead. If "R" does not follow,
			// the two pushBacks return those tokens.
			t.nextToken();
			if (t.type == -3 && t.value.matches("\\d+")) {
				String gen = t.value;
				t.nextToken();
				if (t.type == -3 && t.value.equals("R")) {
					return new ObjectLocation(Integer.parseInt(v), Integer.parseInt(gen));
				}
				t.pushBack();
			}
			t.pushBack();
			BigDecimal number = new BigDecimal(v);
			try {
				// An integer outside the int range, for example 3000000000, becomes a PdfNumber.
				return new PdfInteger(number.intValueExact());
			} catch (ArithmeticException e) {
				return new PdfNumber(number);
			}
		}
		// Accepts reals such as "4.", ".5" and "-3.25"; exponent notation is rejected.
		if (v.matches("[+-]?(\\d+\\.\\d*|\\.\\d+)")) {
			return new PdfNumber(new BigDecimal(v));
		}
		throw new ParseException("Unexpected word '" + v + "' at " + t.position, 0);
	}

	private static byte[] readHex(PdfInputStream in) throws ParseException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int high = -1;
		for (int c = in.read(); c != '>'; c = in.read()) {
			if (c < 0) throw new ParseException("Unterminated hex string", 0);
			int d = Character.digit(c, 16);
			// Whitespace and any other non-hex character are skipped.
			if (d < 0) continue;
			if (high < 0) {
				high = d;
			} else {
				bout.write(high << 4 | d);
				high = -1;
			}
		}
		// With an odd count of digits, the last one is padded with 0: "<ABC>" gives AB C0.
		if (high >= 0) bout.write(high << 4);
		return bout.toByteArray();
	}

	private static String decodeName(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Decodes "#xx" escapes, so "A#20B" gives "A B"; an incomplete "#4" stays as it is.
			if (c == '#' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public abstract PdfObject copy();

	public abstract void writeTo(OutputStream out, PdfEncryption enc) throws IOException;

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	public void updateOffsets(int objectNumber, int generation) {
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public boolean isDirect() {
		return false;
	}

	public boolean requiresSeparator() {
		return isDirect();
	}

	public int getEncodedLength() {
		return 0;
	}

	public boolean isName(String name) {
		return false;
	}

	public PdfObject resolve() {
		return this;
	}

	public ObjectLocation toReference() {
		return new ObjectLocation(objectNumber, generation);
	}

	public ObjectLocation getReference() {
		return toReference();
	}

	public Object getIdentifier() {
		return toReference();
	}

	protected boolean isSameObject(BaseDocument doc, PdfObject other) {
		// An object with number 0 equals only itself.
		return other == this || other != null && objectNumber > 0 && other.objectNumber == objectNumber
				&& other.generation == generation;
	}
}
