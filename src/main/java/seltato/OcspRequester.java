package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Asks an OCSP responder (RFC 6960) for the revocation status of a certificate. */
public class OcspRequester {

	/**
	 * id-pkix-ocsp-nonce. It is written into the request extension and looked up in the response.
	 */
	private static final byte[] NONCE_OID = AlgorithmId.oid("1.3.6.1.5.5.7.48.1.2");

	/** The clock skew allowed for thisUpdate and nextUpdate, as in the JDK's OCSP check: 15 minutes. */
	private static final long MAX_CLOCK_SKEW = 15 * 60 * 1000L;

	private final CertificateHolder[] responderCerts;
	private final ProxyConfig proxy;
	private final int connectTimeout;
	private final int readTimeout;

	/**
	 * @param responderCerts certificates of trusted OCSP responders, may be null
	 * @param proxyHost the proxy host, or null for none
	 * @param config gives the connect and read timeouts
	 */
	public OcspRequester(CertificateHolder[] responderCerts, String proxyHost, int proxyPort, String proxyCredentials, LogConfig config) {
		// Null becomes an empty array, so verify can loop without a null check.
		this.responderCerts = null == responderCerts ? new CertificateHolder[0] : responderCerts;
		// The port and credentials are ignored when there is no proxy host.
		this.proxy = null == proxyHost ? null : new ProxyConfig(proxyHost, proxyPort, proxyCredentials);
		this.connectTimeout = config.getConnectTimeout();
		this.readTimeout = config.getReadTimeout();
	}

	/**
	 * Requests the status of cert and stores it in result.
	 * @param responderUrl the responder, or null for the OCSP address in the certificate
	 * @param validator not needed here
	 * @throws CardException 319 if there is no responder URL, 320 for a failed request or unusable response (also one whose nonce
	 * differs from the request's, or whose thisUpdate/nextUpdate do not enclose the current time), 321 if the response signature does not verify
	 */
	public void check(Certificate cert, CertificateHolder issuer, boolean verifyResponse, OcspResult result, String responderUrl, boolean useNonce,
			CertificateChainValidator validator) throws CardException {
		final String url = null == responderUrl ? responderUrl(cert) : responderUrl;
		if (null == url) {
			throw new CardException(319, "No OCSP responder URL in certificate SN=" + cert.getSerialNumber());
		}
		final byte[] body;
		final OcspResponse response;
		// Sixteen fresh random bytes per request. With null, buildRequest adds no nonce extension
		// and the nonce check below is skipped.
		final byte[] nonce = useNonce ? new byte[16] : null;
		if (useNonce) {
			new SecureRandom().nextBytes(nonce);
		}
		try {
			body = HttpRequester.send(url, "POST", null, buildRequest(cert, issuer, nonce), "application/ocsp-request", true, true, null,
					connectTimeout, readTimeout, proxy, false).getBody();
			// The ClassCastException in the catch covers a body whose top-level object is not a
			// sequence.
			response = new OcspResponse((Asn1Sequence) Asn1Parser.parse(body), false);
		} catch (IOException | ParseException | ClassCastException e) {
			throw new CardException(320, "OCSP request to " + url + " failed: " + e.getMessage());
		}
		// Only responseStatus 0 carries a BasicOCSPResponse. A successful status without
		// responseBytes is rejected too.
		if (0 != response.getResponseStatus() || !response.hasBasicResponse()) {
			throw new CardException(320, "OCSP responder " + url + " answered with status " + response.getResponseStatus() + " and no basic response.");
		}
		// The signature is checked before the nonce and dates are read. This happens only when
		// verifyResponse is set.
		if (verifyResponse && !verify(response, issuer)) {
			throw new CardException(321, "The signature of the OCSP response from " + url + " cannot be verified with a trusted certificate.");
		}
		final byte[] responseNonce = response.getExtensionValue(NONCE_OID);
		// The request wraps the DER OCTET STRING of the nonce in extnValue, so the comparison is
		// with that encoding, not the raw 16 bytes. A response without a nonce extension passes;
		// only a differing one fails.
		if (null != nonce && null != responseNonce && !Arrays.equals(new Asn1OctetString(nonce).getEncodedBytes(), responseNonce)) {
			throw new CardException(320, "The OCSP response from " + url + " does not carry the nonce of the request.");
		}
		// Matching is by serial number alone, and the first match wins. If none matches, result
		// keeps its status (UNKNOWN for a new OcspResult) and only the body is stored.
		for (int i = 0; i < response.getSingleResponseCount(); i++) {
			if (cert.getSerialNumber().equals(response.getSerialNumber(i))) {
				final Date now = new Date(), thisUpdate = response.getThisUpdate(i), nextUpdate = response.getNextUpdate(i);
				// With 15 minutes of skew, a thisUpdate of 10:10 is accepted from 09:55 on.
				// Without nextUpdate, the response counts as stale 15 minutes after thisUpdate.
				if (thisUpdate.getTime() - MAX_CLOCK_SKEW > now.getTime() || (null == nextUpdate ? thisUpdate : nextUpdate).getTime() + MAX_CLOCK_SKEW < now.getTime()) {
					throw new CardException(320, "The OCSP response from " + url + " is out of date: thisUpdate " + thisUpdate + ", nextUpdate " + nextUpdate + ".");
				}
				final int status = response.getCertStatus(i);
				result.setStatus(status);
				result.setStatusDate(OcspResponse.GOOD == status ? response.getThisUpdate(i) : OcspResponse.REVOKED == status ? response.getRevocationTime(i) : null);
				break;
			}
		}
		// The raw body is stored even when no single response matched.
		result.setResponse(body);
	}

	/** @return the id-ad-ocsp address of the certificate's AIA extension, or null */
	private static String responderUrl(Certificate cert) {
		final CertExtension[] aia = cert.getExtensions(new AlgorithmId(AlgorithmId.AUTHORITY_INFO_ACCESS_OID));
		if (null != aia) {
			for (CertExtension ext : aia) {
				if (ext instanceof AuthorityInfoAccessExtension && null != ((AuthorityInfoAccessExtension) ext).getAccessLocation()) {
					return ((AuthorityInfoAccessExtension) ext).getAccessLocation().toString();
				}
			}
		}
		return null;
	}

	/** @return the DER of an OCSPRequest for one CertID with SHA-1 hashes */
	private static byte[] buildRequest(Certificate cert, CertificateHolder issuer, byte[] nonce) throws ParseException {
		final MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// CertID fields in ASN.1 order: hashAlgorithm, issuerNameHash, issuerKeyHash,
		// serialNumber.
		final Asn1Sequence certId = new Asn1Sequence(true);
		certId.add(new AlgorithmSpec(new AlgorithmId(AlgorithmId.SHA1), new Asn1Null()));
		certId.add(new Asn1OctetString(sha1.digest(issuer.getSubject().getEncoded())));
		// Element 1 of SubjectPublicKeyInfo is the key BIT STRING. Its first content byte, the
		// unused-bits count, is dropped so that only the key bits are hashed.
		final byte[] bitString = ((Asn1Sequence) Asn1Parser.parse(issuer.getPublicKey().getEncoded())).get(1).getEncoded();
		certId.add(new Asn1OctetString(sha1.digest(Arrays.copyOfRange(bitString, 1, bitString.length))));
		certId.add(new Asn1Integer(cert.getSerialNumber()));
		final Asn1Sequence tbsRequest = new Asn1Sequence(true);
		// requestList holds one Request, which holds only reqCert.
		tbsRequest.add(sequenceOf(sequenceOf(certId)));
		if (null != nonce) {
			final Asn1Sequence extension = new Asn1Sequence(true);
			extension.add(new AlgorithmId(NONCE_OID));
			extension.add(new Asn1OctetString(new Asn1OctetString(nonce).getEncodedBytes()));
			// Tag [2] marks requestExtensions in TBSRequest.
			tbsRequest.add(new TaggedObject(sequenceOf(extension), 2, false));
		}
		// The OCSPRequest is sent without optionalSignature.
		return sequenceOf(tbsRequest).getEncodedBytes();
	}

	private static Asn1Sequence sequenceOf(Asn1Object item) {
		final Asn1Sequence seq = new Asn1Sequence(true);
		seq.add(item);
		return seq;
	}

	/** @return true if the certificate carries the extended key usage id-kp-OCSPSigning (RFC 6960, 4.2.2.2) */
	private static boolean isOcspSigner(CertificateHolder c) {
		try {
			// The JDK factory is used to read the extended key usage. A certificate that fails to
			// parse counts as no OCSP signer.
			final List<String> usages = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(c.getEncoded()))).getExtendedKeyUsage();
			return null != usages && usages.contains("1.3.6.1.5.5.7.3.9");
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** @return true if the key of the issuer, of a responder certificate or of a certificate in the response that the issuer issued for OCSP signing verifies the response */
	private boolean verify(OcspResponse response, CertificateHolder issuer) {
		// Keys are tried in order: the issuer, the configured responders, then certificates in the
		// response that the issuer issued for OCSP signing. The first key that verifies ends the
		// search.
		final List<PublicKey> keys = new ArrayList<>();
		keys.add(issuer.getPublicKey());
		for (CertificateHolder c : responderCerts) {
			keys.add(c.getPublicKey());
		}
		for (CertificateHolder c : response.getCertificates()) {
			if (c.isIssuedBy(issuer) && isOcspSigner(c)) {
				keys.add(c.getPublicKey());
			}
		}
		for (PublicKey key : keys) {
			try {
				// The algorithm is given as a dotted OID. One that no provider knows lands in the
				// catch, and that key counts as failing.
				final Signature s = Signature.getInstance(response.getSignatureAlgorithm());
				s.initVerify(key);
				s.update(response.getTbsResponseData());
				if (s.verify(response.getSignatureValue())) {
					return true;
				}
			} catch (GeneralSecurityException e) {
				Logger.logWarning("OCSP response signature check failed with a " + key.getAlgorithm() + " key: " + e.getMessage());
			}
		}
		return false;
	}
}
