/*
 * Generates key pairs and BouncyCastle-built X.509 certificates and wraps each certificate's DER
 * in the project's CertificateHolder. issue makes one certificate from a name, a key pair and an
 * issuer fixture; chain calls it three times to make a root, an intermediate and an end entity,
 * each signed with the key of the one before. Serial numbers come from one shared counter.
 */
package seltato;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys and X.509 certificates for the tests of the ASN.1/CMS area, made with BouncyCastle (test scope).
 */
final class CertificateHolderFixture {
	/**
	 * Milliseconds in one day.
	 */
	static final long DAY = 86400000L;
	/**
	 * Starts at the current time in milliseconds and is incremented atomically per certificate, so
	 * certificates made in one run get distinct serials.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	final KeyPair keys;
	final CertificateHolder holder;
	/**
	 * Subject DN text; issue also uses it as the issuer DN of certificates this fixture signs.
	 */
	final String name;

	private CertificateHolderFixture(KeyPair keys, CertificateHolder holder, String name) {
		this.keys = keys;
		this.holder = holder;
		this.name = name;
	}

	static KeyPair keys(String algorithm) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		// EC keys get 256 bits; any other algorithm, RSA here, gets 2048.
		generator.initialize("EC".equals(algorithm) ? 256 : 2048);
		return generator.generateKeyPair();
	}

	/**
	 * Issues a certificate. pathLen: -1 no CA, Integer.MAX_VALUE CA without limit. issuer null: self-signed.
	 * uris: a CRL distribution point and an OCSP responder URI; "tsa" instead gives a critical timeStamping EKU.
	 */
	static CertificateHolderFixture issue(String name, KeyPair keys, CertificateHolderFixture issuer, int pathLen,
			boolean authorityKeyId, String... uris) throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// A self-signed certificate uses its own name as issuer; validity runs from one day back
		// to 1000 days ahead, so a new certificate is valid at once.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(null == issuer ? name : issuer.name),
				BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + 1000 * DAY), new X500Name(name), keys.getPublic());
		// Basic constraints are critical only for CA certificates: -1 gives cA false,
		// Integer.MAX_VALUE gives cA true with no limit, and any other value from 0 up is the path
		// length limit.
		builder.addExtension(Extension.basicConstraints, pathLen >= 0, pathLen < 0 ? new BasicConstraints(false)
				: pathLen == Integer.MAX_VALUE ? new BasicConstraints(true) : new BasicConstraints(pathLen));
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
		// Self-signed certificates, and those with authorityKeyId false, get no authority key
		// identifier; it is made from the issuer's public key.
		if (null != issuer && authorityKeyId) {
			builder.addExtension(Extension.authorityKeyIdentifier, false,
					utils.createAuthorityKeyIdentifier(issuer.keys.getPublic()));
		}
		// Only one or two uris add extensions, and with one its text is not used; with none or
		// more than two, neither is added.
		if (uris.length == 1) {
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		} else if (uris.length == 2) {
			GeneralNames crl = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uris[0]));
			builder.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(crl), null, null) }));
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, uris[1]))));
		}
		// The signature algorithm follows the signer's key, not the subject's, so an EC subject
		// under an RSA issuer gets SHA256withRSA.
		KeyPair signer = null == issuer ? keys : issuer.keys;
		String algorithm = "EC".equals(signer.getPrivate().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
		byte[] der = builder.build(new JcaContentSignerBuilder(algorithm).build(signer.getPrivate())).getEncoded();
		return new CertificateHolderFixture(keys, new CertificateHolder(der), name);
	}

	/** Root, intermediate (pathlen 0) and end-entity certificate with a CRL DP and an OCSP URI. */
	static CertificateHolderFixture[] chain(String keyAlgorithm) throws Exception {
		// The root is a CA without limit and the intermediate has path length 0, so it may issue
		// end entities but no further CAs.
		CertificateHolderFixture root = issue("CN=Test Root,O=Test", keys(keyAlgorithm), null, Integer.MAX_VALUE, false);
		CertificateHolderFixture inter = issue("CN=Test Inter,O=Test", keys(keyAlgorithm), root, 0, true);
		CertificateHolderFixture ee = issue("CN=Alice Signer,O=Test", keys(keyAlgorithm), inter, -1, true,
				"http://crl.example.test/inter.crl", "http://ocsp.example.test/");
		return new CertificateHolderFixture[] { root, inter, ee };
	}
}
