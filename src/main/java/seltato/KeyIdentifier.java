/*
 * Wraps the subject key identifier extension and keeps its key bytes.
 */
package seltato;

import java.text.ParseException;

/**
 * SubjectKeyIdentifier: OCTET STRING.
 */
public class KeyIdentifier extends CertExtension {
	protected byte[] keyId;

	public KeyIdentifier(AlgorithmId oid, boolean critical, byte[] value) throws ParseException {
		super(oid, critical, value);
		// For any other parsed type, keyId stays null.
		if (parsedValue instanceof Asn1OctetString) {
			keyId = parsedValue.getEncoded();
		}
	}

	public byte[] getKeyId() {
		return keyId;
	}
}
