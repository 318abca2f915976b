package stubs.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the OCSP responder (RFC 6960) of a CA: it answers POSTed {@code application/ocsp-request}s for the
 * certificates of one issuer from its own revocation list (serial to date), good otherwise, unknown for another issuer.
 * Each answer is signed SHA256withRSA by the configured responder key and carries the responder certificate.
 * Listens on 127.0.0.1; BouncyCastle builds the answers.
 */
public class OcspResponderStub implements AutoCloseable {

	private final X509CertificateHolder issuer;
	private final PrivateKey responderKey;
	private final X509CertificateHolder responder;
	private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
	private final HttpServer server;
	private volatile Date thisUpdate, nextUpdate;

	private OcspResponderStub(X509Certificate issuer, PrivateKey responderKey, X509Certificate responderCert) throws Exception {
		this.issuer = new JcaX509CertificateHolder(issuer);
		this.responderKey = responderKey;
		this.responder = new JcaX509CertificateHolder(responderCert);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts on a free port.
	 * @param issuer the CA whose certificates are answered
	 * @param responderKey signs the answers (the CA's own key, or a delegated responder's)
	 * @param responderCert the certificate of responderKey, carried in each answer
	 */
	public static OcspResponderStub start(X509Certificate issuer, PrivateKey responderKey, X509Certificate responderCert) throws Exception {
		return new OcspResponderStub(issuer, responderKey, responderCert);
	}

	/** @return the responder URL for the AIA extension, http://127.0.0.1:port/ */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Puts a certificate on the revocation list. */
	public void revoke(BigInteger serial, Date date) {
		revoked.put(serial, date);
	}

	/** Answers with these update times, as a responder does with pre-produced answers; thisUpdate null for the time of the request. */
	public void setUpdateTimes(Date thisUpdate, Date nextUpdate) {
		this.thisUpdate = thisUpdate;
		this.nextUpdate = nextUpdate;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void close() {
		stop();
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] answer;
		int code = 200;
		try {
			final OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
			final DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
			final BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
			for (Req r : req.getRequestList()) {
				final CertificateID id = r.getCertID();
				final Date revokedAt = revoked.get(id.getSerialNumber());
				// Every revocation is reported with the fixed reason keyCompromise here, whereas a
				// CA's responder gives the reason it recorded.
				final CertificateStatus status = !id.matchesIssuer(issuer, digests) ? new UnknownStatus()
						: null == revokedAt ? CertificateStatus.GOOD : new RevokedStatus(revokedAt, CRLReason.keyCompromise);
				b.addResponse(id, status, null == thisUpdate ? new Date() : thisUpdate, nextUpdate);
			}
			final Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (null != nonce) {
				b.setResponseExtensions(new Extensions(nonce));
			}
			answer = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(responderKey), new X509CertificateHolder[] { responder }, new Date())).getEncoded();
		} catch (Exception e) {
			// Any failure, including one while signing, is answered malformedRequest here, whereas
			// RFC 6960 has internalError for the responder's own faults.
			try {
				answer = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
			} catch (Exception e2) {
				code = 500;
				answer = e2.toString().getBytes();
			}
		}
		ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
		ex.sendResponseHeaders(code, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}
}
