/*
 * Classifies a byte as whitespace: newline, carriage return, space, tab, form feed or NUL.
 */
package seltato;

public class PdfWhitespace {
	public static final boolean isWhitespace(byte b) {
		return b == '\n' || b == '\r' || b == ' ' || b == '\t' || b == '\f' || b == 0;
	}
}
