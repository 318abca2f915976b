package seltato;

/**
 * Reference to an RSA key.
 */
public class RsaKeyReference extends KeyReference {

	public RsaKeyReference(String digestName, byte[] keyId) {
		super(digestName, keyId);
	}

	/**
		Returns sha*WithRSAEncryption.
	*/
	@Override
	public AlgorithmId getSignatureAlgorithmInfo() {
		return new AlgorithmId((byte[]) digestRow[2]);
	}
}
