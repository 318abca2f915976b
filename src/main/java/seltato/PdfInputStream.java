package seltato;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

/**
 * Reads the bytes of a PDF document; positions are indexes into the byte array.
 */
public class PdfInputStream extends ByteArrayInputStream {

	public PdfInputStream(byte[] bytes) {
		super(bytes);
	}

	public void readFully(byte[] b) throws EOFException {
		if (read(b, 0, b.length) < b.length && b.length > 0) {
			throw new EOFException("Unexpected end of data");
		}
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
