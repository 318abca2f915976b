/*
 * Parses a BasicConstraints extension value and answers whether it marks a CA, reading only the
 * leading cA flag.
 */
package seltato;

import java.text.ParseException;

/**
 * BasicConstraints: SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }.
 */
public class BasicConstraintsExtension extends CertExtension {

	public BasicConstraintsExtension(AlgorithmId oid, boolean critical, byte[] value) throws ParseException {
		super(oid, critical, value);
	}

	public boolean isCa() {
		Asn1Sequence seq = (Asn1Sequence) parsedValue;
		if (seq.size() > 0 && seq.get(0) instanceof Asn1TaggedBytes) {
			Asn1TaggedBytes ca = (Asn1TaggedBytes) seq.get(0);
			// Tag 0x01 is the DER BOOLEAN, and any nonzero first value byte counts as true.
			return ca.getIdentifier() == 0x01 && ca.getEncoded().length > 0 && ca.getEncoded()[0] != 0;
		}
		return false;
	}
}
