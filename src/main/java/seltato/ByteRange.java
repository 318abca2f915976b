/*
 * Holds a start and end offset as longs; the no-argument form marks both unset with -1, and length
 * returns end minus start as an int.
 */
package seltato;

public class ByteRange {
	private long start;
	private long end;

	public ByteRange() {
		this.start = -1L;
		this.end = -1L;
	}

	public ByteRange(long start, long end) {
		this.start = start;
		this.end = end;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public long getStart() {
		return this.start;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	public long getEnd() {
		return this.end;
	}
	public int length() {
		return (int)(this.end - this.start);
	}
}
