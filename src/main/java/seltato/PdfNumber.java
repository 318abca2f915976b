/*
 * Represents a PDF number as a BigDecimal and writes it in plain notation with no exponent. The
 * float and double constructors normalize through decimal strings with trailing zeros stripped.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class PdfNumber extends PdfNumeric {
	/**
	 * Shared instances; built through the float constructor, so both have scale 0.
	 */
	public static final PdfNumber ZERO = new PdfNumber( 0.0f);
	public static final PdfNumber ONE = new PdfNumber( 1.0f);
	private BigDecimal value;

	public PdfNumber(BigDecimal val) {
		this.value = val;
	}

	public PdfNumber( float val) {
		// Float.toString keeps 0.1f as 0.1 rather than its binary expansion. For 100f, "100.0"
		// strips to 1E+2, and toPlainString turns that back into 100 at scale 0.
		this( new BigDecimal( new BigDecimal( Float.toString( val)).stripTrailingZeros().toPlainString()));
	}

	public PdfNumber( double val) {
		// BigDecimal.valueOf uses the double's shortest decimal string, then the same stripping as
		// for floats.
		this( new BigDecimal( BigDecimal.valueOf( val).stripTrailingZeros().toPlainString()));
	}

	@Override
	public int intValue() {
		return this.value.intValue();
	}

	@Override
	public double doubleValue() {
		return this.value.doubleValue();
	}

	@Override
	public String toString() {
		return this.value.toString();
	}

	@Override
	public boolean equals( Object o) {
		if( o == null || !(o instanceof PdfNumber)) {
			return false;
		}
		PdfNumber number = (PdfNumber)o;
		// BigDecimal.equals compares scale as well as value, so new BigDecimal("1.0") and the
		// float constructor's 1 are not equal.
		return number.value.equals(value);
	}

	@Override
	public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
	    // toPlainString avoids exponent forms such as 1E+2, writing 100 instead.
	    out.write(value.toPlainString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public PdfNumber copy() {
		// The copy shares the BigDecimal, which cannot change, and takes over this object's
		// offsets.
		PdfNumber c = new PdfNumber( this.value);
		c.updateOffsets(objectNumber, generation);
		return c;
	}
}
