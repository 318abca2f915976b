/*
 * Builds a signer-attributes signed attribute whose single value lists each attribute certificate,
 * parsed again from its DER and wrapped as explicit [1].
 */
package seltato;

import java.text.ParseException;

/**
 * signer-attributes attribute (id-aa-ets-signerAttr) holding attribute certificates as certifiedAttributes [1].
 */
public class AttributeCertificateAttribute extends SignatureAttribute {

	public AttributeCertificateAttribute(AttributeCertificate[] certificates) throws ParseException {
		super(new AlgorithmId(AlgorithmId.SIGNER_ATTR_OID), values(certificates));
	}

	//SET { SEQUENCE OF [1] EXPLICIT AttributeCertificate }
	private static Asn1Sequence values(AttributeCertificate[] certificates) throws ParseException {
		Asn1Sequence signerAttribute = new Asn1Sequence(true);
		for (AttributeCertificate certificate : certificates) {
			signerAttribute.add(new TaggedObject(Asn1Parser.parse(certificate.getEncoded()), 1, false));
		}
		// Attribute values form a SET, so the one sequence goes inside a SET of size one.
		Asn1Sequence values = new Asn1Sequence(false);
		values.add(signerAttribute);
		return values;
	}
}
