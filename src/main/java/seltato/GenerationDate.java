/*
 * Reads the dateOfCertGen certificate extension and exposes it as a Date.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * Common PKI extension dateOfCertGen: GeneralizedTime.
 */
public class GenerationDate extends CertExtension {

	/**
	 * Throws a ParseException at offset 0 for any value the superclass parsed into something other
	 * than an Asn1Time.
	 */
	public GenerationDate(AlgorithmId oid, boolean critical, byte[] value) throws ParseException {
		super(oid, critical, value);
		if (!(parsedValue instanceof Asn1Time)) {
			throw new ParseException("dateOfCertGen is no time.", 0);
		}
	}

	public Date getDate() {
		return ((Asn1Time) parsedValue).getDate();
	}
}
