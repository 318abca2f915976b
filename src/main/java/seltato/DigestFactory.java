package seltato;

/**
 * Creates digests by name.
 */
public final class DigestFactory {

	private DigestFactory() {
	}

	/**
		@param algorithm SHA1, SHA224, SHA256, SHA384 or SHA512.
	*/
	public static KeyReference create(String algorithm) {
		return new KeyReference(algorithm);
	}
}
