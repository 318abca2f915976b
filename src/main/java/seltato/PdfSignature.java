/*
 * Wraps CMS signed data for display, showing a fixed label when it is null, and tests whether an
 * object is a dictionary whose FT entry matches the name /Sig.
 */
package seltato;

import java.text.ParseException;

public class PdfSignature {
	private CmsSignedData signedData;

	public PdfSignature(CmsSignedData signedData) {
		this.signedData = signedData;
	}

	@Override
	public String toString() {
		if (signedData != null) {
			return signedData.toString();
		}
		return "PDF signature";
	}

	public static boolean isSignatureField (PdfObject object) throws ParseException {
		if (object == null || !(object instanceof PdfDictionary)) {
			return false;
		}
		PdfDictionary dictionary = (PdfDictionary) object;
		return dictionary.matches ("FT", new PdfName("/Sig"));
	}
}
