package seltato;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Selects certificates by subject name and key identifier, or by issuer name and serial number.
 */
public class CertSelector {
	private final DistinguishedName name;
	private final byte[] id;

	public CertSelector(DistinguishedName name, byte[] id) {
		this.name = name;
		this.id = id;
	}

	boolean matches(CertificateHolder cert) {
		if (null == id) {
			return cert.subjectName().equals(name);
		}
		return (cert.subjectName().equals(name) && Arrays.equals(cert.getSubjectKeyId(), id))
				|| (cert.getIssuer().equals(name) && cert.getSerialNumber().equals(new BigInteger(id)));
	}
}
