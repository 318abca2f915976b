/*
 * Mutable pair of public int offsets, start and end, with no checks on their order or range.
 */
package seltato;

public class ByteSpan {
	public ByteSpan( int start, int end) {
		this.start = start;
		this.end = end;
	}
	public int start;
	public int end;
}
