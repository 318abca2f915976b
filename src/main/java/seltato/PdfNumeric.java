package seltato;

/**
 * Base of the PDF numbers.
 */
public abstract class PdfNumeric extends PdfObject {
	public abstract int intValue();
	public abstract double doubleValue();

	/**
	 * Numbers count as direct, so requiresSeparator is true for them.
	 */
	@Override
	public boolean isDirect() {
		return true;
	}
}
