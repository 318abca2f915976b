package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reference to a signature key with its digest algorithm: an ECDSA key, or only a digest.
 */
public class KeyReference {
	//the row of AlgorithmId.DIGESTS
	protected final Object[] digestRow;
	private final byte[] keyId;
	private final MessageDigest messageDigest;

	/**
		@param digestName SHA1, SHA224, SHA256, SHA384 or SHA512, with or without '-'.
	*/
	public KeyReference(String digestName) {
		this(digestName, null);
	}

	public KeyReference(String digestName, byte[] keyId) {
		String name = digestName.replace("-", "").toUpperCase();
		Object[] row = null;
		for (Object[] r : AlgorithmId.DIGESTS) {
			if (r[0].equals(name)) {
				row = r;
			}
		}
		if (null == row) {
			throw new IllegalArgumentException("Unknown digest algorithm " + digestName);
		}
		this.digestRow = row;
		this.keyId = keyId;
		try {
			this.messageDigest = MessageDigest.getInstance(new AlgorithmId((byte[]) row[1]).toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public AlgorithmId getDigestAlgorithm() {
		return new AlgorithmId((byte[]) digestRow[1]);
	}

	public int getHashLength() {
		return ((Integer) digestRow[5]).intValue();
	}

	public byte[] getKeyId() {
		return keyId;
	}

	/**
		Returns the signature algorithm: ecdsa-with- the digest.
	*/
	public AlgorithmId getSignatureAlgorithmInfo() {
		return new AlgorithmId((byte[]) digestRow[3]);
	}

	public void update(byte[] data) {
		messageDigest.update(data);
	}

	/**
		Returns the digest of the data given so far and resets it.
	*/
	public byte[] digest() {
		return messageDigest.digest();
	}
}
