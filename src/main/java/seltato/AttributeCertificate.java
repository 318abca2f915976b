/*
 * Parses a DER attribute certificate, filling the issuer, serial, validity and extensions held by
 * Certificate, and verifies its signature against a CA certificate. The constructor reads fixed
 * positions of acinfo and turns any cast or index error into a ParseException. isIssuedBy checks
 * the signature over the re-encoded acinfo with the CA public key.
 */
package seltato;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Attribute certificate (RFC 5755): SEQUENCE { acinfo, signatureAlgorithm, signatureValue BIT STRING }.
 */
public class AttributeCertificate extends Certificate {
	private final Asn1Sequence acInfo;
	private final AlgorithmId signatureAlgorithm;
	private final byte[] signature;

	public AttributeCertificate(byte[] der) throws ParseException {
		try {
			Asn1Sequence ac = (Asn1Sequence) Asn1Parser.parse(der);
			encoded = ac.getEncodedBytes();
			acInfo = (Asn1Sequence) ac.get(0);
			signatureAlgorithm = (AlgorithmId) ((Asn1Sequence) ac.get(1)).get(0);
			// The BIT STRING contents start with the count of unused bits, which is dropped to
			// leave the signature bytes.
			byte[] bits = ac.get(2).getEncoded();
			signature = Arrays.copyOfRange(bits, 1, bits.length);

			//issuer: v2Form [0] { issuerName GeneralNames }, or v1Form GeneralNames, holding [4] directoryName
			Asn1Sequence generalNames = (Asn1Sequence) acInfo.get(2);
			if (generalNames instanceof TaggedObject) {
				generalNames = (Asn1Sequence) generalNames.get(0);
			}
			for (Asn1Object name : generalNames) {
				// Only a [4] directoryName sets the issuer; with several, the last one wins, and
				// with none the issuer stays unset.
				if (name instanceof TaggedObject && ((TaggedObject) name).getTagNo() == 4) {
					issuer = new DistinguishedName(((TaggedObject) name).getObject().getEncodedBytes());
				}
			}
			serialNumber = ((Asn1Integer) acInfo.get(4)).getValue();
			Asn1Sequence validity = (Asn1Sequence) acInfo.get(5);
			notBefore = ((Asn1Time) validity.get(0)).getDate();
			notAfter = ((Asn1Time) validity.get(1)).getDate();
			// Extensions are optional and come last, so they are read only when acinfo has more
			// than seven items and its last item is a sequence.
			if (acInfo.size() > 7 && acInfo.get(acInfo.size() - 1) instanceof Asn1Sequence) {
				for (Asn1Object item : (Asn1Sequence) acInfo.get(acInfo.size() - 1)) {
					Asn1Sequence extension = (Asn1Sequence) item;
					// With three items the middle one is the critical BOOLEAN; with two it is
					// absent and the extension counts as not critical.
					boolean critical = extension.size() > 2 && extension.get(1).getEncoded()[0] != 0;
					extensions.add(CertExtension.create((AlgorithmId) extension.get(0), critical,
							extension.get(extension.size() - 1).getEncoded()));
				}
			}
		} catch (ClassCastException | IndexOutOfBoundsException e) {
			throw new ParseException("Invalid attribute certificate: " + e, 0);
		}
	}

	@Override
	public boolean isIssuedBy(CertificateHolder caCert) {
		try {
			// Any GeneralSecurityException, such as an algorithm name Signature does not know,
			// makes the result false.
			Signature verifier = Signature.getInstance(signatureAlgorithm.toString());
			verifier.initVerify(caCert.getPublicKey());
			verifier.update(acInfo.getEncodedBytes());
			return verifier.verify(signature);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
