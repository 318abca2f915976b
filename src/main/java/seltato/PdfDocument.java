package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

/**
 * A PDF document
 *
 */
public class PdfDocument extends BaseDocument implements PdfSource {

	/**
	 * Create a new PDF document.
	 *
	 */
	public PdfDocument(){
	}

	/**
	 * Create a PDF document from the document byte representation.
	 *
	 * @param source The document as a byte array.
	 * @throws ParseException document cannot be parsed.
	 * @throws PdfException document cannot be initialized.
	 */
	public PdfDocument(byte[] source) throws ParseException, PdfException {
		// Parsing and initialization happen in BaseDocument.
		super(source);
	}

	/**
	 * Validate the document signatures
	 *
	 * @param signatures vector containing the signatures to validate
	 * @param mergePdf passed on to the validator
	 * @param mergeXfa passed on to the validator
	 * @param specialEmbedded passed on to the validator
	 * @return the result of the validator
	 */
	public boolean validate(Vector<PdfSignature> signatures, boolean mergePdf, boolean mergeXfa, boolean specialEmbedded) {
		// A new EntryValidator is created on every call and holds no state between calls.
		return new EntryValidator(this).validate(signatures, mergePdf, mergeXfa, specialEmbedded);
	}

	/**
	 * Validate the document signatures
	 *
	 * @param signatures vector containing the signatures to validate
	 * @return the result of the validator
	 */
	public boolean validate(Vector<PdfSignature> signatures) {
		// All three validator flags default to false.
		return validate(signatures, false, false, false);
	}

	/**
	 * This and the following overrides only delegate to BaseDocument.
	 */
	@Override
	public String getProducer() {
		return super.getProducer();
	}

	@Override
	public void setPassword(String password) {
		super.setPassword(password);
	}

	@Override
	public int getPermissions() {
		return super.getPermissions();
	}

	@Override
	public byte[] toBytes() throws ParseException, IOException {
		return super.toBytes();
	}

	@Override
	public void finish() {
		super.finish();
	}
}
