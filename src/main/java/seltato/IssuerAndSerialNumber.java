/*
 * Builds and reads the ASN.1 pair of an issuer name and a certificate serial number.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * IssuerAndSerialNumber: SEQUENCE { issuer Name, serialNumber INTEGER }.
 */
public class IssuerAndSerialNumber extends Asn1Sequence {

	public IssuerAndSerialNumber(DistinguishedName issuer, BigInteger serialNumber) throws ParseException {
		super(true);
		// The issuer is re-parsed from its DER encoding so it joins the sequence as an ASN.1
		// element.
		add(Asn1Parser.parse(issuer.getEncoded()));
		add(new Asn1Integer(serialNumber));
	}

	/**
	 * Reuses the item list of an already parsed sequence instead of rebuilding it.
	 */
	IssuerAndSerialNumber(Asn1Sequence parsed) {
		super(true);
		items = parsed.items;
	}

	public DistinguishedName getIssuer() {
		return new DistinguishedName(get(0).getEncodedBytes());
	}

	public BigInteger getSerialNumber() {
		return ((Asn1Integer) get(1)).getValue();
	}

	@Override
	public String toString() {
		// The serial number is printed in lowercase hex, so 255 gives SN=0xff.
		return "issuer \"" + getIssuer().getName() + "\", SN=0x" + getSerialNumber().toString(16);
	}
}
