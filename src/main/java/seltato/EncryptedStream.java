/*
 * A PDF stream whose getDecryptedData returns its stored data field as is, with no decryption
 * step.
 */
package seltato;

import java.io.InputStream;
import java.text.ParseException;

public class EncryptedStream extends PdfStream{

	
	public EncryptedStream(InputStream is, PdfEncryption enc) throws ParseException {
		super(is, enc, true);
	}
	
	@Override
	public byte[] getDecryptedData(){
		return this.data;
	}
}
