/*
 * Parses a signature time stamp attribute, whose set must hold exactly one value, into a
 * TimeStampToken that getTimeStamp returns and format prints.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class SignatureTimeStamp extends SignatureAttribute {
	private TimeStampToken timeStamp;
	
	/**
		Creates a new SignatureTimeStamp attribute.
	*/
	public SignatureTimeStamp(Asn1Sequence timeStampSet) throws ParseException {
		super(new AlgorithmId(AlgorithmId.SIGNATURE_TIMESTAMP_OID), timeStampSet);
		
		// An empty set or a set with several values is rejected before any token is parsed.
		if (timeStampSet.size() != 1) {
			Logger.logErrorWithVersion("signatureTimeStampSet = " + timeStampSet);
			throw new ParseException("SignatureTimeStamp attribute shall have only one value.", 0);
		}
		try {
			timeStamp = new TimeStampToken((Asn1Sequence)timeStampSet.get(0));
		}
		catch (IOException e) {
			Logger.logThrowable(e);
			throw new ParseException("IOException in SignatureTimeStamp attribute: " + e.getMessage(), 0);
		}
	}

	/**
		Returns the timestamp token of this attribute.
	*/
	public TimeStampToken getTimeStamp() {
		return timeStamp;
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
		// No null check is needed because a successful constructor always assigns timeStamp.
		sb.append(timeStamp.format(subIndent, true) + "\n");
		sb.append(indent + "}");
		return sb.toString();
	}

}
