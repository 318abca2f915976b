package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * OCSP response (RFC 6960): an OCSPResponse, or the BasicOCSPResponse it carries.
 */
public class OcspResponse {
	/**
	 * These match the CertStatus choice tags [0] good, [1] revoked and [2] unknown.
	 */
	static final int GOOD = 0;
	static final int REVOKED = 1;
	static final int UNKNOWN = 2;

	/**
	 * Stays 0 for a BasicOCSPResponse, which has no status of its own.
	 */
	private int responseStatus = 0;
	private Asn1Sequence tbsResponseData;
	private AlgorithmId signatureAlgorithm;
	private byte[] signature;
	private final List<CertificateHolder> certificates = new ArrayList<>();
	private String responder;
	private Date producedAt;
	private final List<Asn1Sequence> singleResponses = new ArrayList<>();

	/**
		Reads a response.
		@param basic true for a BasicOCSPResponse, false for an OCSPResponse.
	*/
	public OcspResponse(Asn1Sequence response, boolean basic) throws ParseException {
		try {
			if (!basic) {
				responseStatus = new BigInteger(response.get(0).getEncoded()).intValue();
				// A response without responseBytes has only its status. tbsResponseData then stays
				// null and hasBasicResponse is false.
				if (response.size() < 2) {
					return;
				}
				Asn1Sequence responseBytes = (Asn1Sequence) ((TaggedObject) response.get(1)).getObject();
				// The content of the response OCTET STRING is the DER of the BasicOCSPResponse, so
				// it is parsed a second time.
				response = (Asn1Sequence) Asn1Parser.parse(responseBytes.get(1).getEncoded());
			}
			tbsResponseData = (Asn1Sequence) response.get(0);
			signatureAlgorithm = (AlgorithmId) ((Asn1Sequence) response.get(1)).get(0);
			byte[] bits = response.get(2).getEncoded();
			// Drops the unused-bits byte of the BIT STRING.
			signature = Arrays.copyOfRange(bits, 1, bits.length);
			if (response.size() > 3) {
				for (Asn1Object cert : (Asn1Sequence) ((TaggedObject) response.get(3)).getObject()) {
					certificates.add(new CertificateHolder(cert.getEncodedBytes()));
				}
			}
			// The version [0] is optional; when it is present, every later field shifts by one.
			int i = tbsResponseData.get(0) instanceof TaggedObject && ((TaggedObject) tbsResponseData.get(0)).getTagNo() == 0 ? 1 : 0;
			TaggedObject responderId = (TaggedObject) tbsResponseData.get(i);
			// ResponderID is [1] byName or [2] byKey; a key hash is shown as hex.
			responder = responderId.getTagNo() == 1
					? new DistinguishedName(responderId.getObject().getEncodedBytes()).getName()
					: "key " + HexUtils.encode(responderId.getObject().getEncoded());
			producedAt = ((Asn1Time) tbsResponseData.get(i + 1)).getDate();
			for (Asn1Object single : (Asn1Sequence) tbsResponseData.get(i + 2)) {
				singleResponses.add((Asn1Sequence) single);
			}
		} catch (ClassCastException | IndexOutOfBoundsException e) {
			throw new ParseException("Invalid OCSP response: " + e, 0);
		}
	}

	/** The responseStatus, 0 = successful. */
	int getResponseStatus() {
		return responseStatus;
	}

	/** True if there is a BasicOCSPResponse. */
	boolean hasBasicResponse() {
		return null != tbsResponseData;
	}

	/** The signed bytes: the DER of tbsResponseData. */
	byte[] getTbsResponseData() {
		return tbsResponseData.getEncodedBytes();
	}

	/** The signature algorithm as dotted object identifier. */
	String getSignatureAlgorithm() {
		return signatureAlgorithm.toString();
	}

	/** The signature value without the unused-bits byte. */
	byte[] getSignatureValue() {
		return signature;
	}

	/** The certificates carried in the response, possibly none. */
	List<CertificateHolder> getCertificates() {
		return certificates;
	}

	int getSingleResponseCount() {
		return singleResponses.size();
	}

	/** The serial number of the certID of a SingleResponse. */
	BigInteger getSerialNumber(int index) {
		Asn1Sequence certId = (Asn1Sequence) singleResponses.get(index).get(0);
		return ((Asn1Integer) certId.get(3)).getValue();
	}

	/** The status of a SingleResponse: GOOD, REVOKED or UNKNOWN. */
	int getCertStatus(int index) {
		Asn1Object status = singleResponses.get(index).get(1);
		// Revoked holds a RevokedInfo and arrives as TaggedObject; the other tags arrive as
		// Asn1TaggedBytes. Any tag but 0 or 1 counts as UNKNOWN.
		int tag = status instanceof TaggedObject ? ((TaggedObject) status).getTagNo() : ((Asn1TaggedBytes) status).getTagNo();
		return tag == 0 ? GOOD : tag == 1 ? REVOKED : UNKNOWN;
	}

	Date getThisUpdate(int index) {
		return ((Asn1Time) singleResponses.get(index).get(2)).getDate();
	}

	/** The nextUpdate of a SingleResponse, else null. */
	Date getNextUpdate(int index) {
		Asn1Sequence single = singleResponses.get(index);
		// Index 3 may be singleExtensions [1] instead of nextUpdate [0], so the tag is checked.
		return single.size() > 3 && single.get(3) instanceof TaggedObject && ((TaggedObject) single.get(3)).getTagNo() == 0
				? ((Asn1Time) ((TaggedObject) single.get(3)).getObject()).getDate() : null;
	}

	/** The encoded value of the responseExtensions entry with this object identifier, else null. */
	byte[] getExtensionValue(byte[] oid) {
		// responseExtensions [1] is the last optional field of ResponseData, so only the last
		// element can hold it.
		Asn1Object last = tbsResponseData.get(tbsResponseData.size() - 1);
		if (last instanceof TaggedObject && ((TaggedObject) last).getTagNo() == 1) {
			for (Asn1Object item : (Asn1Sequence) ((TaggedObject) last).getObject()) {
				Asn1Sequence extension = (Asn1Sequence) item;
				if (((AlgorithmId) extension.get(0)).matches(oid)) {
					// extnValue comes last because critical is optional. This returns its content,
					// the DER inside the OCTET STRING.
					return extension.get(extension.size() - 1).getEncoded();
				}
			}
		}
		return null;
	}

	/** The revocation time of a revoked SingleResponse, else null. */
	Date getRevocationTime(int index) {
		Asn1Object status = singleResponses.get(index).get(1);
		if (getCertStatus(index) != REVOKED) {
			return null;
		}
		// The first element of RevokedInfo is revocationTime.
		return ((Asn1Time) ((TaggedObject) status).get(0)).getDate();
	}

	/**
		Returns responder, producedAt and the status of each certificate as text.
	*/
	public String format(String indent, boolean lineBreak) throws ParseException {
		String subIndent = indent + "    ";
		StringBuffer sb = new StringBuffer();
		if (lineBreak) sb.append(indent);
		sb.append("{\n");
		// A response without a basic response shows only its status.
		if (null == tbsResponseData) {
			sb.append(subIndent + "responseStatus = " + responseStatus + '\n');
		} else {
			sb.append(subIndent + "responder = " + responder + '\n');
			sb.append(subIndent + "producedAt = " + producedAt + '\n');
			for (int i = 0; i < singleResponses.size(); i++) {
				int status = getCertStatus(i);
				sb.append(subIndent + "SN=0x" + getSerialNumber(i).toString(16) + ": "
						+ (status == GOOD ? "good" : status == REVOKED ? "revoked at " + getRevocationTime(i) : "unknown")
						+ ", thisUpdate = " + getThisUpdate(i) + '\n');
			}
		}
		sb.append(indent + "}");
		return sb.toString();
	}
}
