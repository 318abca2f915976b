/*
 * Wraps a boolean as a direct PDF object whose text and written form are true or false, encoded as
 * UTF-8. TRUE and FALSE are shared instances, while copy builds a new one carrying the same object
 * number and generation.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PdfBoolean extends PdfObject {

	public static PdfBoolean TRUE=new PdfBoolean(true);
	public static PdfBoolean FALSE=new PdfBoolean(false);
	
	boolean value;
	
	public PdfBoolean(boolean v) {
		value=v;
	}
	
	public boolean getValue() {
		return value;
	}

	@Override
	public void writeTo(OutputStream output, PdfEncryption encryption) throws IOException {
		output.write(toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public PdfBoolean copy() {
		PdfBoolean b=new PdfBoolean(value);
		b.updateOffsets(objectNumber,generation);
		return b;
	}

	@Override
	public boolean isDirect() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (this==obj) {
			return true;
		}
		// Only the wrapped value counts; object number and generation are ignored.
		if (obj instanceof PdfBoolean) {
			return ((PdfBoolean)obj).value==value;
		}
		return false;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
