package seltato;

import java.text.ParseException;

/**
 * Class, which represents the attributes of a rectangle.
 */
public class PdfRectangle extends ByteSpan {

	/**
	 * Lower-left corner. The inherited start holds the width and end holds the height.
	 */
	public int x;
	public int y;

	/**
	 * Creates a rectangle from its lower left corner, width and height.
	 * Used by the static factory methods.
	 */
	public PdfRectangle(int x, int y, int width, int height) {
		//@formatter:off
		super(width, height);
		//@formatter:on
		this.x = x;
		this.y = y;
	}

	/**
	 * Static factory method. Creates a rectangle from an PdfArray object.
	 * 
	 * @param array The given PdfArray object.
	 * @return The created rectangle
	 */
	public final static PdfRectangle fromArray(PdfArray array) throws ParseException {
		// Get values
		return fromFloats(array.toFloatArray());
	}

	/**
	 * Static factory method. Creates a rectangle with specified parameters.
	 * 
	 * @param values The given parameters to create a rectangle.
	 * @return The created rectangle.
	 */
	public final static PdfRectangle fromFloats(float[] values) throws ParseException {
		if (values.length != 4) {
			throw new ParseException("PDF rectangle has " + values.length + " coordinates instead of 4.", 0);
		}
		// The length is checked here first, since building the array would otherwise index past a
		// short input.
		return fromDoubles(new double[] { values[0], values[1], values[2], values[3] });
	}

	/**
	 * Static factory method. Creates a rectangle with specified parameters.
	 * 
	 * @param values The given parameters to create a rectangle.
	 * @return The created rectangle.
	 */
	public static PdfRectangle fromDoubles(double[] values) throws ParseException {
		if (values.length != 4) {
			throw new ParseException("PDF rectangle has " + values.length + " coordinates instead of 4.", 0);
		}
		// Coordinates are rounded before subtracting: [10.4, 20.6, 5, 30] gives x 5, y 21, width
		// 5, height 9.
		long x1 = Math.round(values[0]);
		long y1 = Math.round(values[1]);
		long x2 = Math.round(values[2]);
		long y2 = Math.round(values[3]);
		long x = Math.min(x1, x2);
		long y = Math.min(y1, y2);
		long width = x1 > x2 ? x1 - x2 : x2 - x1;
		long height = y1 > y2 ? y1 - y2 : y2 - y1;
		return new PdfRectangle((int)x, (int)y, (int)width, (int)height);
	}

	/**
	 * Function which returns an array of floats with the dimensions,
	 * taken from the PdfRectangle object.
	 * 
	 * @return Array of floats with the dimensions, taken from the PdfRectangle object.
	 */
	public float[] toFloatArray() {
		// Back to corner form, lower-left then upper-right. The example above gives [5, 21, 10,
		// 30].
		return new float[] { x, y, x + start, y + end };
	}

	/**
	 * Returns a string representation of the class.
	 */
	@Override
	public String toString() {
		return "PDFRectangle[x=" + this.x + ",y=" + this.y + ",width=" + this.start + ",height=" + this.end + ']';
	}

}
