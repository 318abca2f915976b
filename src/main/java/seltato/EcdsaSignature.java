package seltato;

/**
 * DER encoded ECDSA signature value: SEQUENCE { r INTEGER, s INTEGER }.
 */
public class EcdsaSignature {
	private final byte[] der;

	public EcdsaSignature(byte[] der) {
		this.der = der;
	}

	public byte[] getEncoded() {
		return der;
	}
}
