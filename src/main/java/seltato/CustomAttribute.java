/*
 * Builds a signed attribute from a dotted object identifier and one string value, and rejects text
 * that is not an identifier.
 */
package seltato;

import java.text.ParseException;

/**
 * Signed attribute with a caller's object identifier and one UTF8String value.
 */
public class CustomAttribute extends SignatureAttribute {

	public CustomAttribute(String oid, String value) throws ParseException {
		super(new AlgorithmId(checkedOid(oid)), values(value));
	}

	private static byte[] checkedOid(String oid) throws ParseException {
		// Needs a first arc of 0 to 2 and at least one more decimal arc: "1.2.840" passes, while
		// "1" and "3.4" fail.
		if (!oid.matches("[0-2](\\.\\d+)+")) {
			throw new ParseException("The attribute name must be an object identifier: " + oid, 0);
		}
		return AlgorithmId.oid(oid);
	}

	private static Asn1Sequence values(String value) {
		Asn1Sequence values = new Asn1Sequence(false);
		values.add(new Asn1StringValue(value));
		return values;
	}
}
