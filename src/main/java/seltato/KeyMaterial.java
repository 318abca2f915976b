package seltato;

/** A PKCS#12 key file and optional extra certificates (DER or PEM). */
public class KeyMaterial
{
	private final byte[] keyFile;
	private final byte[][] extraCertificates;

	public KeyMaterial(byte[] keyFile, byte[][] extraCertificates) {
		this.keyFile = keyFile;
		this.extraCertificates = extraCertificates;
	}

	byte[] getKeyFile() { return keyFile; }

	byte[][] getExtraCertificates() { return extraCertificates; }
}
