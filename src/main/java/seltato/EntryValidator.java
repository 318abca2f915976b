package seltato;

import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Validates the signatures of the signature fields of a PDF document.
 *
 */
public class EntryValidator {
	private final BaseDocument document;

	public EntryValidator(BaseDocument document) {
		this.document = document;
	}

	/**
	 * Validate the signatures of the document
	 *
	 * @param signatures receives one entry per signature found
	 * @param mergePdf not used
	 * @param mergeXfa not used
	 * @param specialEmbedded not used
	 * @return true if at least one signature was found and all of them verify
	 */
	public boolean validate(Vector<PdfSignature> signatures, boolean mergePdf, boolean mergeXfa, boolean specialEmbedded) {
		int count = 0;
		boolean valid = true;
		try {
			for (FormField field : document.getFields()) {
				PdfDictionary v = (field instanceof PdfSignatureField) ? field.getDictionary().getTyped("V", PdfDictionary.class) : null;
				if (v == null || !v.hasKey("ByteRange") || !v.hasKey("Contents")) {
					continue;
				}
				count++;
				try {
					valid &= verify(v, signatures);
				} catch (Exception ex) {
					Logger.logThrowable(ex);
					valid = false;
				}
			}
		} catch (ParseException ex) {
			Logger.logThrowable(ex);
			return false;
		}
		return count > 0 && valid;
	}

	private boolean verify(PdfDictionary v, Vector<PdfSignature> signatures) throws Exception {
		int[] br = v.getTyped("ByteRange", PdfArray.class).toIntArray();
		byte[] file = document.fileBytes;
		if (br.length == 0 || br.length % 2 != 0 || br[0] != 0) {
			return false;
		}
		for (int i = 0; i < br.length; i += 2) {
			if (br[i] < 0 || br[i + 1] < 0 || (long) br[i] + br[i + 1] > file.length) {
				return false;
			}
		}

		CmsSignedData cms = new CmsSignedData(v.getTyped("Contents", PdfString.class).getBytes());
		signatures.add(new PdfSignature(cms));

		MessageDigest md = MessageDigest.getInstance(cms.getSignerInfo(0).getDigestAlgorithm().getAlgorithmOid().toString());
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		for (int i = 0; i < br.length; i += 2) {
			md.update(file, br[i], br[i + 1]);
			sha1.update(file, br[i], br[i + 1]);
		}

		Vector<VerificationError> errors = new Vector<>();
		if (cms.hasContent()) {
			// adbe.pkcs7.sha1: the signed content is the SHA-1 of the byte ranges
			return Arrays.equals(cms.getContent(), sha1.digest()) && cms.verifySignature(0, null, new Date(), false, errors);
		}
		return cms.verifySignature(0, md.digest(), new Date(), false, errors);
	}
}
