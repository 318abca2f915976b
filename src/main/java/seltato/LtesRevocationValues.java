package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The RevocationValues signature attribute. Only its OCSP responses are kept; CRLs and other
 * revocation values are logged and dropped.
 */
public class LtesRevocationValues extends SignatureAttribute {

	/**
	 * Container for the OCSP responses inside the LTES RevocationValues attribute.
	 */
	private ArrayList<OcspResponse> ocspResponses = new ArrayList();
	
	/**
	 * Creates a new instance from an Asn1Sequence that contains RevocationValues.
	 * @param revocationValueSet the <code>Asn1Sequence</code> that contains the revocation values.
	 * @throws ParseException if the LTES RevocationValues attribute is invalid.
	 * 
RevocationValues ::= SEQUENCE {
    crlVals [0] SEQUENCE OF CertificateList OPTIONAL,
    ocspVals [1] SEQUENCE OF BasicOCSPResponse OPTIONAL,
    otherRevVals [2] OtherRevVals OPTIONAL }
	 */
	public LtesRevocationValues(Asn1Sequence revocationValueSet) throws ParseException {
		super(new AlgorithmId(AlgorithmId.REVOCATION_VALUES_OID), revocationValueSet);

		// The attribute value set must hold exactly one RevocationValues sequence.
		if (revocationValueSet.size() != 1) {
			Logger.logErrorWithVersion("revocationValuesSet = " + revocationValueSet);
			throw new ParseException("LTES RevocationValues attribute shall have only one value.", 0);
		}

		Asn1Sequence revocationValuesSeq = (Asn1Sequence)revocationValueSet.get(0);
		for (int i=0; i<revocationValuesSeq.size(); i++) {
			TaggedObject revocationValuesTO = (TaggedObject)revocationValuesSeq.get(i);
			// Each element must be tagged 0, 1 or 2. Any other tag rejects the whole attribute.
			switch (revocationValuesTO.getTagNo()) {
				case 0: 
					Logger.logCritical("Ignoring CRL in SignedData LTES RevocationValues.");
					break;
				case 1:
					Asn1Sequence ocspResponsesSeq = (Asn1Sequence)revocationValuesTO.getObject();
					for (int j=0; j<ocspResponsesSeq.size(); j++) {
						OcspResponse ocspResponse = new OcspResponse((Asn1Sequence)ocspResponsesSeq.get(j), true);
						ocspResponses.add(ocspResponse);
						Logger.logCritical("Found an OCSP response in SignedData LTES RevocationValues.");
					}
					break;
				case 2:
					Logger.logCritical("Ignoring otherRevInfo in SignedData LTES RevocationValues.");
					break;
				default: throw new ParseException("Illegal tag " + revocationValuesTO.getTagNo() + " found in SignedData LTES RevocationValues.", 0);
			}
		}
	}
	
	public List<OcspResponse> getOcspResponses() {
		// This returns the internal list itself, so changes by the caller affect this attribute.
		return ocspResponses;
	}
	
	@Override
	public String format(String indent, boolean lineBreak) throws ParseException {
		// Only OCSP responses are printed, because nothing else is retained.
		StringBuffer sb = new StringBuffer();
		String subIndent = indent + "    ";
		if (lineBreak) sb.append(indent);
		sb.append("{\n");
		sb.append(subIndent + "LTES OCSP responses\n");
		for (OcspResponse ocspResponse : ocspResponses) {
			sb.append(ocspResponse.format(subIndent, true));
			sb.append("\n");
		}
		sb.append(indent + "}");
		return sb.toString();
	}

}
