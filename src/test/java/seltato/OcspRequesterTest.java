/*
 * Exercises OCSP certificate checking in two ways. One is through ReaderSignUnitFactory, which
 * validates a simulated card's certificate while preparing its sign unit. The other is through
 * direct calls to OcspRequester.check, which fill an OcspResult or throw a CardException with an
 * error code. start creates a CA, a responder certified by it with the OCSP-signing usage, and an
 * end-entity key pair, and stores them in fields. Those fields are read by init and by both tests,
 * so start must run first in each test. The tests then vary revocation, the issuer given,
 * responder trust, the response's update times and the responder URL, checking the status or error
 * code each time.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.card.SimCard;
import stubs.ocsp.OcspResponderStub;

/** The certificate check with OCSP when a card in the simulated reader is prepared; the OCSP request, response check and status mapping. */
class OcspRequesterTest {

	/**
	 * Uses the same reader name as ReaderSignUnitFactoryTest, so the expected error messages can
	 * embed it.
	 */
	static final String READER = ReaderSignUnitFactoryTest.READER;

	@TempDir
	Path dir;

	/**
	 * Set fresh by start in each test, since init and the certificates read them.
	 */
	KeyPair ca, resp, ee;
	X509Certificate caCert, respCert;

	OcspResponderStub start() throws Exception {
		ca = ConnectorCardTest.keys("RSA");
		resp = ConnectorCardTest.keys("RSA");
		ee = ConnectorCardTest.keys("RSA");
		// A self-signed CA with serial 1 and no OCSP URL. The arguments are subject, public key,
		// issuer, signing key, serial, OCSP URL and, optionally, extended key usages.
		caCert = ConnectorCardTest.cert("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate(), 1, null);
		// Serial 2, issued by the CA with the OCSP-signing usage, so the requester can accept
		// responses signed with resp.
		respCert = ConnectorCardTest.cert("CN=Test OCSP", resp.getPublic(), "CN=Test CA", ca.getPrivate(), 2, null, KeyPurposeId.id_kp_OCSPSigning);
		// The responder signs with resp's private key and sends respCert along.
		return OcspResponderStub.start(caCert, resp.getPrivate(), respCert);
	}

	/** Inits the unit of a card in the simulated reader holding eeCert, with CA verification and OCSP required. */
	SignUnit[] init(X509Certificate eeCert, byte[] issuersPem) throws Exception {
		Properties sim = new Properties(), cfg = new Properties();
		// Keys are suffixed to reader.0. below. The keystore is a PKCS#12 file holding the
		// end-entity key and eeCert, with password pw.
		String[] f = { "name", READER, "atr", ReaderSignUnitFactoryTest.BNOTK_ATR, "imageId", "02000008", "keyStore",
				ConnectorCardTest.p12(dir, "ee", ee.getPrivate(), eeCert), "keyStorePassword", "pw" };
		// Reads the array as name/value pairs, so its length must stay even.
		for (int i = 0; i < f.length; i += 2) sim.setProperty("reader.0." + f[i], f[i + 1]);
		// The configuration names the same reader, so the factory prepares the simulated one.
		cfg.setProperty("reader.0", READER);
		ReaderSignUnitFactory factory = new ReaderSignUnitFactory(new LogConfig(cfg), ReaderSignUnitFactoryTest.archive(), ReaderSignUnitFactoryTest.SSC);
		// With null, the factory gets an archive without an issuer file, so no chain can be built.
		// checkAtPreparation expects exactly that failure message.
		factory.setExtraArchive(ConnectorCardTest.factory(null == issuersPem ? null : "certs/issuers.pem", issuersPem).getExtraArchive());
		return factory.initReaderSignUnits(factory.getConfig(), new ReaderSession(SimCard.factory(sim)), null, false, false, 0, 0, false, true,
				false, false, false, false, null, null, null, null, null, null, ReaderSignUnitFactoryTest.SSC);
	}

	@Test
	void checkAtPreparation() throws Exception {
		try (OcspResponderStub ocsp = start()) {
			// Serial 3 and the responder's URL are embedded, so the requester finds the responder
			// from the certificate itself.
			X509Certificate eeCert = ConnectorCardTest.cert("CN=Signer", ee.getPublic(), "CN=Test CA", ca.getPrivate(), 3, ocsp.getUrl());
			// With status good, preparation succeeds and yields a BnotkStarcosCard signer.
			assertInstanceOf(BnotkStarcosCard.class, init(eeCert, caCert.getEncoded())[0].getSigner());
			// A fixed revocation time makes the expected message exact, since the message embeds
			// Date.toString of it.
			Date revoked = new Date(1700000000000L);
			// Serial 3 is eeCert's serial, so the next init sees it as revoked.
			ocsp.revoke(BigInteger.valueOf(3), revoked);
			assertEquals("certificate of " + READER + " is revoked since " + revoked,
					assertThrows(SignUnitException.class, () -> init(eeCert, caCert.getEncoded())).getMessage());
			assertEquals("certificate chain of " + READER + " could not be validated", assertThrows(SignUnitException.class, () -> init(eeCert, null)).getMessage());
		}
	}

	@Test
	void requestResponseAndStatus() throws Exception {
		try (OcspResponderStub ocsp = start()) {
			CertificateHolder eeH = new CertificateHolder(ConnectorCardTest.cert("CN=Signer", ee.getPublic(), "CN=Test CA", ca.getPrivate(), 3, ocsp.getUrl()).getEncoded());
			CertificateHolder caH = new CertificateHolder(caCert.getEncoded());
			KeyPair other = ConnectorCardTest.keys("RSA"); // same name, another key: the CertID's key hash differs
			CertificateHolder otherH = new CertificateHolder(ConnectorCardTest.cert("CN=Test CA", other.getPublic(), "CN=Test CA", other.getPrivate(), 1, null).getEncoded());
			// No configured responder certificates, so a response is trusted only through the
			// issuer passed to check.
			OcspRequester r = new OcspRequester(null, null, 0, null, new LogConfig(new Properties()));

			OcspResult res = new OcspResult();
			r.check(eeH, caH, true, res, null, true, null); // signed by a responder the issuer certified, with a nonce
			assertEquals(0, res.getStatus());
			// The status date must lie within a minute of now.
			assertTrue(Math.abs(res.getStatusDate().getTime() - System.currentTimeMillis()) < 60000);
			// The raw response is kept, and DER encoding starts with the SEQUENCE tag 0x30.
			assertEquals(0x30, res.getResponse()[0]);

			// With otherH as issuer, check is expected to record status 2 when its third argument
			// is false, but to throw 321 when it is true.
			r.check(eeH, otherH, false, res = new OcspResult(), null, false, null);
			assertEquals(2, res.getStatus());
			assertEquals(321, assertThrows(CardException.class, () -> r.check(eeH, otherH, true, new OcspResult(), null, false, null)).getErrorCode());
			// The same call that threw 321 now succeeds once respCert is configured. This shows
			// 321 there came from the responder not being trusted through otherH.
			new OcspRequester(new CertificateHolder[] { new CertificateHolder(respCert.getEncoded()) }, null, 0, null, new LogConfig(new Properties()))
					.check(eeH, otherH, true, res = new OcspResult(), null, false, null); // a configured responder certificate is trusted
			assertEquals(2, res.getStatus());

			// a certificate the issuer issued without the OCSP-signing usage is no responder
			X509Certificate noEku = ConnectorCardTest.cert("CN=Test OCSP", resp.getPublic(), "CN=Test CA", ca.getPrivate(), 4, null);
			try (OcspResponderStub plain = OcspResponderStub.start(caCert, resp.getPrivate(), noEku)) {
				// A responder certificate from the CA but without the OCSP-signing usage again
				// gives 321.
				assertEquals(321, assertThrows(CardException.class, () -> r.check(eeH, caH, true, new OcspResult(), plain.getUrl(), false, null)).getErrorCode());
			}
			// a pre-produced answer is good until its nextUpdate
			long day = 86400000L, now = System.currentTimeMillis();
			// thisUpdate two days ago and nextUpdate tomorrow: the answer still counts as current
			// and the status is 0.
			ocsp.setUpdateTimes(new Date(now - 2 * day), new Date(now + day));
			r.check(eeH, caH, true, res = new OcspResult(), null, false, null);
			assertEquals(0, res.getStatus());
			// nextUpdate was yesterday, so the same request is expected to fail with 320.
			ocsp.setUpdateTimes(new Date(now - 2 * day), new Date(now - day));
			assertEquals(320, assertThrows(CardException.class, () -> r.check(eeH, caH, true, new OcspResult(), null, false, null)).getErrorCode());
			// With no nextUpdate, thisUpdate two days old and the nonce flag set, the expected
			// code is also 320.
			ocsp.setUpdateTimes(new Date(now - 2 * day), null);
			assertEquals(320, assertThrows(CardException.class, () -> r.check(eeH, caH, true, new OcspResult(), null, true, null)).getErrorCode());

			// Passing the CA as its own subject is expected to give 319.
			assertEquals(319, assertThrows(CardException.class, () -> r.check(caH, caH, true, new OcspResult(), null, false, null)).getErrorCode());
			// A given URL overrides the one in the certificate. Port 1 on the loopback address
			// should have no responder, giving 320.
			assertEquals(320, assertThrows(CardException.class, () -> r.check(eeH, caH, true, new OcspResult(), "http://127.0.0.1:1/", false, null)).getErrorCode());
		}
	}
}
