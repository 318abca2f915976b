/*
 * Compresses bytes in memory with zlib-format deflate, reporting any I/O failure as a
 * ParseException at offset zero.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

public class PdfDeflater{
	public static byte[] compress(byte[] inData) throws ParseException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		try {
			dos.write(inData);
			dos.flush();
			// Closing finishes the deflater, so the final block and trailer are written before the
			// bytes are read.
			dos.close();
		} catch (IOException e) {
			throw new ParseException("Compress error: "+e, 0);
		}
		return baos.toByteArray();
	}
}
