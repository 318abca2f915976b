package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * The trusted CA certificates.
 */
public class CaCertsAndInfo {
	private final List<CertificateHolder> caCerts = new ArrayList<>();

	public CaCertsAndInfo(CertificateHolder[] caCerts) {
		add(caCerts);
	}

	/**
		Adds trust-anchor copies of the certificates that are not yet present.
	*/
	public void add(CertificateHolder[] certs) {
		if (null == certs) {
			return;
		}
		for (CertificateHolder cert : certs) {
			if (null != cert && !caCerts.contains(cert)) {
				caCerts.add(new CertificateHolder(cert));
			}
		}
	}

	/**
		Returns the certificates the selector matches, null if there is none.
	*/
	public CertificateHolder[] find(CertSelector selector) {
		List<CertificateHolder> found = new ArrayList<>();
		for (CertificateHolder cert : caCerts) {
			if (selector.matches(cert)) {
				found.add(cert);
			}
		}
		return found.isEmpty() ? null : found.toArray(new CertificateHolder[found.size()]);
	}

	public String getTrustCenterName(long trustCenterId) {
		return "#" + trustCenterId;
	}
}
