/*
 * Builds the value of the signingCertificateV2 attribute. For each certificate, in array order, it
 * records a SHA-256 hash of the certificate's encoding together with the issuer name and serial
 * number. It wraps these as the value set that SignatureAttribute pairs with the attribute OID.
 */
package seltato;

import java.text.ParseException;

/**
 * signingCertificateV2 attribute (RFC 5035): SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF ESSCertIDv2 }.
 */
public class SigningCertificateAttribute extends SignatureAttribute {

	public SigningCertificateAttribute(Certificate[] certificates) throws ParseException {
		super(new AlgorithmId(AlgorithmId.SIGNING_CERTIFICATE_V2_OID), values(certificates));
	}

	//SET { SigningCertificateV2 }, one ESSCertIDv2 { certHash (SHA-256), IssuerSerial } per certificate
	private static Asn1Sequence values(Certificate[] certificates) throws ParseException {
		Asn1Sequence certIds = new Asn1Sequence(true);
		for (Certificate certificate : certificates) {
			Asn1Sequence certId = new Asn1Sequence(true);
			Sha256Hash certHash = new Sha256Hash();
			certHash.update(certificate.getEncoded());
			// Only the certHash is added, because hashAlgorithm defaults to SHA-256 in ESSCertIDv2
			// and is left out when it is SHA-256.
			certId.add(new Asn1OctetString(certHash.digest()));
			Asn1Sequence generalNames = new Asn1Sequence(true);
			// The issuer name is re-parsed from its encoding and explicitly tagged [4], the
			// directoryName choice of GeneralName.
			generalNames.add(new TaggedObject(Asn1Parser.parse(certificate.getIssuer().getEncoded()), 4, false));
			Asn1Sequence issuerSerial = new Asn1Sequence(true);
			issuerSerial.add(generalNames);
			issuerSerial.add(new Asn1Integer(certificate.getSerialNumber()));
			certId.add(issuerSerial);
			// An empty certificate array leaves certIds as an empty SEQUENCE OF.
			certIds.add(certId);
		}
		Asn1Sequence signingCertificate = new Asn1Sequence(true);
		signingCertificate.add(certIds);
		Asn1Sequence values = new Asn1Sequence(false);
		values.add(signingCertificate);
		return values;
	}
}
