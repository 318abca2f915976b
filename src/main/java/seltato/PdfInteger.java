/*
 * Wraps a Java int as a PDF integer object. It is written as its decimal ASCII digits and compares
 * and hashes by value alone. Its copy keeps the object and generation numbers of the source.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A PDF integer.
 */
public class PdfInteger extends PdfNumeric {
	/** Field flag ReadOnly. */
	public static final PdfInteger FIELD_FLAGS = new PdfInteger(1);
	/** SigFlags SignaturesExist | AppendOnly. */
	public static final PdfInteger FLAGS_SIG = new PdfInteger(3);
	/** Font flag Nonsymbolic. */
	public static final PdfInteger FONT_FLAGS = new PdfInteger(32);

	private final int value;

	public PdfInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public int intValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
		out.write(toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public PdfInteger copy() {
		PdfInteger c = new PdfInteger(value);
		c.updateOffsets(objectNumber, generation);
		return c;
	}

	@Override
	public boolean equals(Object o) {
		// Equality ignores objectNumber and generation, so a copy equals its source, and integers
		// from different indirect objects are equal when their values match.
		return o instanceof PdfInteger && ((PdfInteger)o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
