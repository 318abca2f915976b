/*
 * Parses a signature policy identifier attribute, whose set must hold exactly one value, into a
 * policy OID, a hash algorithm, a hash value and optional qualifiers, and renders them as indented
 * text. The constructor checks the set size, then either only logs a warning for the
 * implied-policy null value or unpacks the explicit policy sequence. format prints just the fields
 * that parsing filled in.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class SignaturePolicyIdentifier extends SignatureAttribute {
	private AlgorithmId policyId;
	private AlgorithmSpec hashAlgorithm;
	private byte[] hashValue;
	private Asn1Sequence sigPolicyQualifiers;
	
	/**
		Creates a new SignaturePolicyIdentifier attribute.
	*/
	public SignaturePolicyIdentifier(Asn1Sequence signaturePolicyIdentifierSet) throws ParseException {
		super(new AlgorithmId(AlgorithmId.SIGNATURE_POLICY_ID_OID), signaturePolicyIdentifierSet);
		
		if (signaturePolicyIdentifierSet.size() != 1) {
			Logger.logErrorWithVersion("signaturePolicyIdentifierSet = " + signaturePolicyIdentifierSet);
			throw new ParseException("SignaturePolicyIdentifier attribute shall have only one value.", 0);
		}
		
		Asn1Encodable spiValue = signaturePolicyIdentifierSet.get(0);
		// An Asn1Null value leaves policyId, hashAlgorithm, hashValue and sigPolicyQualifiers all
		// null, so format then prints only the attribute type.
		if (spiValue instanceof Asn1Null) {
			Logger.logWarning("Found a signaturePolicyImplied choice. It shall not be used according to ETSI EN 319 122-1 V1.1.0.");
		}
		else {
			// The expected layout is the policy OID at index 0 and, at index 1, a sequence of hash
			// algorithm then hash octets; elements of another type fail these casts with a
			// ClassCastException rather than a ParseException.
			Asn1Sequence sigPolicyIdSeq = (Asn1Sequence)spiValue;
			policyId = (AlgorithmId)sigPolicyIdSeq.get(0);
			Asn1Sequence sigPolicyHashSeq = (Asn1Sequence)sigPolicyIdSeq.get(1);
			hashAlgorithm = new AlgorithmSpec((Asn1Sequence)sigPolicyHashSeq.get(0));
			try {
				hashValue = ((Asn1OctetString)sigPolicyHashSeq.get(1)).getOctets();
			}
			catch (IOException e) {
				throw new ParseException("IOException in sigPolicyHash: " + e.getMessage(), 0);
			}
			// The qualifiers are optional and are read only when a third element is present.
			if (sigPolicyIdSeq.size() > 2) {
				sigPolicyQualifiers = (Asn1Sequence)sigPolicyIdSeq.get(2);
			}
		}
	}

	/**
		Returns a human readable string version of this attribute.
	*/
	@Override
	public String format(String indent, boolean lineBreak) throws ParseException {
		String subIndent = indent + "    ";
		StringBuffer sb = new StringBuffer();
		if (lineBreak) sb.append(indent);
		sb.append("{\n");
		sb.append(getAttrType().format(subIndent, true) + '\n');
		if (null != policyId) {
			sb.append(subIndent + "Signature policy ID = " + policyId + '\n');
		}
		if (null != hashAlgorithm) {
			sb.append(subIndent + "hashAlgorithm = " + hashAlgorithm.format(subIndent, false) + '\n');
		}
		if (null != hashValue) {
			sb.append(subIndent + "hashValue = " + HexUtils.encode(hashValue) + '\n');
		}
		if (null != sigPolicyQualifiers) {
			sb.append(
					subIndent + "sigPolicyQualifiers = " + sigPolicyQualifiers.format(subIndent, false) + '\n');
		}
		sb.append(indent + "}");
		return sb.toString();
	}

}
