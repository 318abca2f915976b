/*
 * Wraps a JDK X509Certificate and copies its serial number, names, validity and extensions into
 * the shared Certificate fields, parsing each extension through CertExtension.create. Queries for
 * key identifiers, QC statements and restrictions read those parsed extensions. Issuer checks,
 * keys and basic constraints go to the JDK object. A package-private copy constructor marks a
 * trust anchor and shares the parsed state with its source.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.InvalidClassException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Set;

/**
 * X.509 certificate, parsed by the JDK.
 */
public class CertificateHolder extends Certificate {
	private final X509Certificate x509;
	private final DistinguishedName subject;
	private boolean trustAnchor = false;

	public CertificateHolder(byte[] der) throws ParseException {
		try {
			// Parsing errors and runtime failures of the JDK both become a ParseException at
			// offset 0.
			x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			// The stored encoding is what the JDK returns, and Certificate compares and hashes
			// these bytes, so a trust-anchor copy equals its source.
			encoded = x509.getEncoded();
		} catch (CertificateException | RuntimeException e) {
			throw new ParseException("Cannot parse the certificate: " + e.getMessage(), 0);
		}
		serialNumber = x509.getSerialNumber();
		issuer = new DistinguishedName(x509.getIssuerX500Principal());
		subject = new DistinguishedName(x509.getSubjectX500Principal());
		notBefore = x509.getNotBefore();
		notAfter = x509.getNotAfter();
		// Critical extensions are added before non-critical ones, so the list follows that split
		// rather than certificate order.
		addExtensions(x509.getCriticalExtensionOIDs(), true);
		addExtensions(x509.getNonCriticalExtensionOIDs(), false);
	}

	/**
		Copy that is a trust anchor.
	*/
	CertificateHolder(CertificateHolder other) {
		x509 = other.x509;
		encoded = other.encoded;
		serialNumber = other.serialNumber;
		issuer = other.issuer;
		subject = other.subject;
		notBefore = other.notBefore;
		notAfter = other.notAfter;
		// The extension list and the parsed objects are shared, not copied, so a later change to
		// the list shows in both holders.
		extensions = other.extensions;
		revocationDate = other.revocationDate;
		revocationReason = other.revocationReason;
		trustAnchor = true;
	}

	private void addExtensions(Set<String> oids, boolean critical) throws ParseException {
		// The JDK returns null when the certificate has no extensions of that kind.
		if (null == oids) {
			return;
		}
		for (String oid : oids) {
			// The JDK returns the extension value still wrapped in an OCTET STRING; unwrapping it
			// yields the inner DER that the extension classes parse.
			byte[] value = ((Asn1OctetString) Asn1Parser.parse(x509.getExtensionValue(oid))).getEncoded();
			extensions.add(CertExtension.create(new AlgorithmId(AlgorithmId.oid(oid)), critical, value));
		}
	}

	@Override
	public boolean isIssuedBy(CertificateHolder caCert) {
		// Names are compared first, so the signature check runs only for a candidate issuer; a
		// failed verification is reported as false.
		if (!x509.getIssuerX500Principal().equals(caCert.x509.getSubjectX500Principal())) {
			return false;
		}
		try {
			x509.verify(caCert.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
		Returns -1 for no CA certificate, else the path length constraint (Integer.MAX_VALUE if none).
	*/
	public int getBasicConstraintsLevel() throws InvalidClassException {
		return x509.getBasicConstraints();
	}

	/**
		Returns the subject name as string.
	*/
	public String getName() {
		return subject.getName();
	}

	public DistinguishedName subjectName() {
		return subject;
	}

	public DistinguishedName getSubject() {
		return subjectName();
	}

	public PublicKey getPublicKey() {
		return x509.getPublicKey();
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws ParseException {
		return new SubjectPublicKeyInfo(getPublicKey().getEncoded());
	}

	/**
		Returns the Common PKI restriction text, null if there is none.
	*/
	public String getPolicyRestriction() throws ParseException {
		CertExtension[] restrictions = getExtensions(new AlgorithmId(AlgorithmId.RESTRICTION_OID));
		if (null == restrictions) {
			return null;
		}
		// Only the first restriction extension is read.
		Asn1Object value = restrictions[0].parsedValue;
		return value instanceof Asn1StringValue ? ((Asn1StringValue) value).getValue() : value.toString();
	}

	/**
		Tests if the QCStatements extension holds QcCompliance.
	*/
	public boolean isQualified() {
		return hasQcStatement(AlgorithmId.QC_COMPLIANCE_OID);
	}

	/**
		Tests if the QCStatements extension holds QcSSCD.
	*/
	public boolean isQualifiedSignatureDevice() {
		return hasQcStatement(AlgorithmId.QC_SSCD_OID);
	}

	private boolean hasQcStatement(byte[] statementId) {
		CertExtension[] statements = getExtensions(new AlgorithmId(AlgorithmId.QC_STATEMENTS_OID));
		// Each statement is a SEQUENCE whose first element is the statement identifier; only the
		// first QCStatements extension is searched.
		if (null != statements && statements[0].parsedValue instanceof Asn1Sequence) {
			for (Asn1Object statement : (Asn1Sequence) statements[0].parsedValue) {
				if (statement instanceof Asn1Sequence && ((Asn1Sequence) statement).get(0) instanceof AlgorithmId
						&& ((AlgorithmId) ((Asn1Sequence) statement).get(0)).matches(statementId)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isRevoked() {
		return null != revocationDate;
	}

	public boolean isTrustAnchor() {
		return trustAnchor;
	}

	/**
		Returns the id of the trust center configuration of this certificate; there is none.
	*/
	public Long getTrustCenterId() {
		return null;
	}

	/**
		Returns the subject key identifier, null if there is none.
	*/
	byte[] getSubjectKeyId() {
		CertExtension[] ski = getExtensions(new AlgorithmId(AlgorithmId.SUBJECT_KEY_IDENTIFIER));
		// The cast holds because create builds a KeyIdentifier for this identifier.
		return null == ski ? null : ((KeyIdentifier) ski[0]).getKeyId();
	}

	@Override
	public String toString() {
		return "subject \"" + getName() + "\", " + super.toString();
	}
}
