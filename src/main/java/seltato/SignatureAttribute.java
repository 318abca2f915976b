/*
 * Holds a CMS attribute as a two-item sequence of type and values. When reading parsed data, of
 * picks a subclass for time-stamp, policy-identifier and revocation-values attributes, and display
 * output goes through the superclass.
 */
package seltato;

import java.text.ParseException;

/**
 * CMS Attribute: SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF ANY }.
 */
public class SignatureAttribute extends Asn1Sequence {

	public SignatureAttribute(AlgorithmId type, Asn1Sequence values) {
		super(true);
		add(type);
		add(values);
	}

	/**
		Returns the typed attribute for a parsed one, or a plain SignatureAttribute.
	*/
	static SignatureAttribute of(Asn1Sequence parsed) throws ParseException {
		// The casts throw ClassCastException if the parsed items are not an AlgorithmId followed
		// by a sequence.
		AlgorithmId type = (AlgorithmId) parsed.get(0);
		Asn1Sequence values = (Asn1Sequence) parsed.get(1);
		if (type.matches(AlgorithmId.SIGNATURE_TIMESTAMP_OID)) return new SignatureTimeStamp(values);
		if (type.matches(AlgorithmId.SIGNATURE_POLICY_ID_OID)) return new SignaturePolicyIdentifier(values);
		if (type.matches(AlgorithmId.REVOCATION_VALUES_OID)) return new LtesRevocationValues(values);
		return new SignatureAttribute(type, values);
	}

	public AlgorithmId getAttrType() {
		return (AlgorithmId) get(0);
	}

	Asn1Sequence getValues() {
		return (Asn1Sequence) get(1);
	}

	@Override
	public String format(String indent, boolean lineBreak) throws ParseException {
		// Calls the superclass method, because this class's toDisplayString calls format and would
		// otherwise recurse.
		return super.toDisplayString(indent, lineBreak);
	}

	@Override
	public String toDisplayString(String indent, boolean first) throws ParseException {
		return format(indent, first);
	}
}
