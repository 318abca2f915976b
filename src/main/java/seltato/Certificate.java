package seltato;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Common part of X.509 certificates, attribute certificates and revocation entries.
 */
public abstract class Certificate {
	protected byte[] encoded;
	protected BigInteger serialNumber;
	protected DistinguishedName issuer;
	protected Date notBefore;
	protected Date notAfter;
	protected List<CertExtension> extensions = new ArrayList<>();
	protected Date revocationDate;
	protected Integer revocationReason;

	public byte[] getEncoded() {
		return encoded;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public DistinguishedName getIssuer() {
		return issuer;
	}

	public DistinguishedName getIssuerName() {
		return getIssuer();
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	/**
		Returns the end of the validity period.
	*/
	public Date getValidityDate() {
		return notAfter;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public Integer getRevocationReason() {
		return revocationReason;
	}

	/**
		Returns the extensions with the given object identifier, null if there is none.
	*/
	public CertExtension[] getExtensions(AlgorithmId oid) {
		List<CertExtension> found = new ArrayList<>();
		for (CertExtension extension : extensions) {
			if (extension.getOid().equals(oid)) {
				found.add(extension);
			}
		}
		return found.isEmpty() ? null : found.toArray(new CertExtension[found.size()]);
	}

	/**
		Tests if the CA certificate has issued this certificate.
	*/
	public abstract boolean isIssuedBy(CertificateHolder caCert);

	@Override
	public boolean equals(Object other) {
		return other instanceof Certificate && Arrays.equals(encoded, ((Certificate) other).encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}

	@Override
	public String toString() {
		return "issuer \"" + (null == issuer ? "" : issuer.getName()) + "\", SN=0x"
				+ (null == serialNumber ? "" : serialNumber.toString(16));
	}
}
