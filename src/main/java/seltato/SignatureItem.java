package seltato;

/** A hash to sign and its signature. */
public class SignatureItem
{
	private final byte[] hash;
	private byte[] signature;

	public SignatureItem(byte[] hash) { this.hash = hash; }

	public byte[] getHash() { return hash; }

	public void setSignature(byte[] signature) { this.signature = signature; }

	public byte[] getSignature() { return signature; }
}
