package seltato;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/** The CA and OCSP responder certificates of the configuration archive. */
public class CertDirectory
{
	private final JarArchive archive;

	/** @param extraArchive the configuration archive, or null */
	public CertDirectory(JarArchive extraArchive) { this.archive = extraArchive; }

	/** @return the trusted CA certificates of "certs/issuers.pem"; empty if there are none */
	public CaCertsAndInfo getIssuerCertificates() { return new CaCertsAndInfo(read("certs/issuers.pem")); }

	/** @return the certificates of "certs/ocsp.pem"; empty if there are none */
	public CertificateHolder[] getResponderCertificates() { return read("certs/ocsp.pem"); }

	private CertificateHolder[] read(String name) {
		byte[] data = null == archive ? null : archive.getEntry(name);
		List<CertificateHolder> certs = new ArrayList<CertificateHolder>();
		if (null != data) try {
			for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)))
				certs.add(new CertificateHolder(c.getEncoded()));
		}
		catch (Exception ex) { Logger.logWarning("Cannot read the certificates of " + name + ": " + ex.getMessage()); }
		return certs.toArray(new CertificateHolder[0]);
	}
}
