/*
 * Takes a time-stamp token as a parsed ContentInfo and re-encodes it so CmsSignedData can parse it
 * as SignedData. It overrides format to print the TSTInfo fields of the encapsulated content
 * instead.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * RFC 3161 time-stamp token: a SignedData whose content is a TSTInfo.
 */
public class TimeStampToken extends CmsSignedData {

	public TimeStampToken(Asn1Sequence contentInfo) throws IOException, ParseException {
		super(contentInfo.getEncodedBytes());
	}

	/**
		Returns the TSTInfo fields: policy, messageImprint, serialNumber and genTime.
	*/
	@Override
	public String format(String indent, boolean lineBreak) throws ParseException {
		String subIndent = indent + "    ";
		StringBuffer sb = new StringBuffer();
		if (lineBreak) sb.append(indent);
		sb.append("{\n");
		byte[] content;
		// format may throw only ParseException, so a read failure is rethrown as one with error
		// offset 0.
		try {
			content = getContent();
		} catch (IOException e) {
			throw new ParseException("IOException in time stamp token: " + e.getMessage(), 0);
		}
		// With no encapsulated content only the braces are printed, for example "{\n}" for an
		// empty indent with lineBreak set.
		if (null != content) {
			Asn1Sequence tstInfo = (Asn1Sequence) Asn1Parser.parse(content);
			// TSTInfo holds version at index 0, policy at 1, messageImprint at 2, serialNumber at
			// 3 and genTime at 4. The imprint's first item is its AlgorithmIdentifier, whose first
			// item is the hash OID.
			Asn1Sequence imprint = (Asn1Sequence) tstInfo.get(2);
			sb.append(subIndent + "time stamp policy = " + tstInfo.get(1) + '\n');
			sb.append(subIndent + "messageImprint = " + ((Asn1Sequence) imprint.get(0)).get(0) + " "
					+ imprint.get(1) + '\n');
			sb.append(subIndent + "serialNumber = " + tstInfo.get(3) + '\n');
			sb.append(subIndent + "genTime = " + ((Asn1Time) tstInfo.get(4)).getDate() + '\n');
		}
		sb.append(indent + "}");
		return sb.toString();
	}
}
