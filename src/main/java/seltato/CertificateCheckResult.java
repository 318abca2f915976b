package seltato;

import java.util.Date;

/** Result of the check of a card's certificate.<br>
 * certCheck: 1 chain invalid, 2 chain ok and OCSP status unknown, 3 revoked, 4 good, 7 no OCSP. */
public class CertificateCheckResult
{
	private final Date time;
	private final byte[] encoded;
	private final byte[] ocsp;
	private final String descriptor;
	private final boolean isCms;
	private final int certCheck;

	public CertificateCheckResult(Date time, byte[] encoded, byte[] ocsp, String descriptor, boolean isCms, int certCheck) {
		this.time = time;
		this.encoded = encoded;
		this.ocsp = ocsp;
		this.descriptor = descriptor;
		this.isCms = isCms;
		this.certCheck = certCheck;
	}

	public int getCertCheck() { return certCheck; }

	/** @return the validity date, or the revocation time if revoked */
	public Date getTime() { return time; }
}
