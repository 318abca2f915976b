/*
 * Reads the optional fields of an AuthorityKeyIdentifier extension from its parsed value, setting
 * only those present; absent fields stay null.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * AuthorityKeyIdentifier: SEQUENCE { keyIdentifier [0], authorityCertIssuer [1] GeneralNames,
 * authorityCertSerialNumber [2] }.
 */
public class AuthorityKeyIdentifier extends KeyIdentifier {
	private DistinguishedName issuer;
	private BigInteger serial;

	public AuthorityKeyIdentifier(AlgorithmId oid, boolean critical, byte[] value) throws ParseException {
		super(oid, critical, value);
		for (Asn1Object item : (Asn1Sequence) parsedValue) {
			// 0x80 is primitive [0], the key identifier, and 0x82 is primitive [2], the serial
			// number; [1] is constructed, so it parses as a TaggedObject.
			if (item instanceof Asn1TaggedBytes && ((Asn1TaggedBytes) item).getIdentifier() == 0x80) {
				keyId = item.getEncoded();
			} else if (item instanceof Asn1TaggedBytes && ((Asn1TaggedBytes) item).getIdentifier() == 0x82) {
				serial = new BigInteger(item.getEncoded());
			} else if (item instanceof TaggedObject && ((TaggedObject) item).getTagNo() == 1) {
				for (Asn1Object name : (TaggedObject) item) {
					// Only directoryName [4] entries set the issuer, the last one winning.
					if (name instanceof TaggedObject && ((TaggedObject) name).getTagNo() == 4) {
						issuer = new DistinguishedName(((TaggedObject) name).getObject().getEncodedBytes());
					}
				}
			}
		}
	}

	public DistinguishedName getIssuer() {
		return issuer;
	}

	public BigInteger getSerial() {
		return serial;
	}
}
