package seltato;

/**
 * Reference to a DSA key.
 */
public class DsaKeyReference extends KeyReference {

	public DsaKeyReference(String digestName, byte[] keyId) {
		super(digestName, keyId);
	}

	/**
		Returns dsa-with-sha*.
	*/
	@Override
	public AlgorithmId getSignatureAlgorithmInfo() {
		return new AlgorithmId((byte[]) digestRow[4]);
	}
}
