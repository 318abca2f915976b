package seltato;

import java.text.ParseException;

/**
 * DigestInfo helpers.
 */
public final class SecurityUtil {

	private SecurityUtil() {
	}

	/**
	 * DigestInfo: SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }.
	 */
	public static final class DigestInfo {
		private final AlgorithmSpec algorithm;
		private final byte[] digest;

		DigestInfo(AlgorithmSpec algorithm, byte[] digest) {
			this.algorithm = algorithm;
			this.digest = digest;
		}

		public AlgorithmSpec getAlgorithm() {
			return algorithm;
		}

		public byte[] getDigest() {
			return digest;
		}
	}

	/**
	 * Decodes a DigestInfo.
	 * @param expected if not null, the digest algorithm must be this one.
	 * @throws ParseException if the data are no DigestInfo or name another algorithm.
	 */
	public static DigestInfo decodeDigestInfo(byte[] der, AlgorithmId expected) throws ParseException {
		Asn1Object obj = Asn1Parser.parse(der);
		if (obj.getClass() != Asn1Sequence.class || ((Asn1Sequence) obj).size() != 2
				|| ((Asn1Sequence) obj).get(0).getClass() != Asn1Sequence.class
				|| !(((Asn1Sequence) obj).get(1) instanceof Asn1OctetString)) {
			throw new ParseException("The data are no DigestInfo.", 0);
		}
		Asn1Sequence seq = (Asn1Sequence) obj;
		AlgorithmSpec algorithm = new AlgorithmSpec((Asn1Sequence) seq.get(0));
		if (algorithm.size() < 1 || !(algorithm.get(0) instanceof AlgorithmId)) {
			throw new ParseException("The DigestInfo has no algorithm.", 0);
		}
		if (null != expected && !algorithm.getAlgorithmOid().equals(expected)) {
			throw new ParseException("The DigestInfo has the algorithm " + algorithm.getAlgorithmOid() + ", not " + expected + ".", 0);
		}
		return new DigestInfo(algorithm, seq.get(1).getEncoded());
	}

	/**
	 * Checks that the data are a DigestInfo with the given algorithm.
	 * @throws ParseException if not.
	 */
	public static void verifyDigestAlgorithm(byte[] der, AlgorithmId algorithm) throws ParseException {
		decodeDigestInfo(der, algorithm);
	}
}
