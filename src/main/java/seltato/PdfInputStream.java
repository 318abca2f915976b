package seltato;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Reads the bytes of a PDF document; positions are indexes into the byte array.
 */
public class PdfInputStream extends InputStream {
	private final byte[] buf;
	private int pos;
	private int markPos;

	public PdfInputStream(byte[] bytes) {
		buf = bytes;
	}

	@Override
	public int read() {
		return pos < buf.length ? buf[pos++] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) return 0;
		if (pos >= buf.length) return -1;
		int n = Math.min(len, buf.length - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public void readFully(byte[] b) throws EOFException {
		if (read(b, 0, b.length) < b.length && b.length > 0) {
			throw new EOFException("Unexpected end of data");
		}
	}

	@Override
	public synchronized void mark(int readLimit) {
		markPos = pos;
	}

	@Override
	public synchronized void reset() {
		pos = markPos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	public long getOffset() {
		return pos;
	}

	public long getCurrentPosition() {
		return pos;
	}

	public long getStreamStart() {
		return pos;
	}

	public long getPosition() {
		return pos;
	}

	public void seekTo(long position) {
		pos = (int)position;
	}
}
