package seltato;

/**
 * Entry of a certificate revocation list.
 */
public class RevocationEntry extends Certificate {
	private static final String[] REASONS = { "unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
			"superseded", "cessationOfOperation", "certificateHold", null, "removeFromCRL", "privilegeWithdrawn",
			"aACompromise" };

	/**
		Returns the name of the revocation reason (RFC 5280), null if there is none.
	*/
	public String getReason() {
		if (null == revocationReason || revocationReason < 0 || revocationReason >= REASONS.length) {
			return null;
		}
		return REASONS[revocationReason];
	}

	@Override
	public boolean isIssuedBy(CertificateHolder caCert) {
		return false;
	}
}
