/*
 * Tests that cards configured in a KonnektorStub can be listed and turned into sign units through
 * ReaderSignUnitFactory, and that the connector's HTTP errors reach the caller as readable
 * messages. The static helpers form a chain: keys() and cert() build a small RSA/EC PKI, p12()
 * stores each key with its certificate, card() turns these files into the stub's card.0
 * properties, and factory() and init() build and drive the factory. Each test starts the stub from
 * those properties and closes it with try-with-resources, so the card files under the temporary
 * directory must exist before the stub starts.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.konnektor.KonnektorStub;

/** The cards at a gematik connector (KonnektorStub), and the connector's error mapping. */
class ConnectorCardTest {

	/**
	 * JUnit creates a fresh directory for each test, so the PKCS#12 paths written into the stub's
	 * properties are valid only while that test runs.
	 */
	@TempDir
	Path dir;

	/**
	 * Returns a new key pair for alg: RSA gets 1024 bits, any other algorithm (here EC) gets 256.
	 */
	static KeyPair keys(String alg) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
		g.initialize("RSA".equals(alg) ? 1024 : 256); // short keys keep the test fast
		return g.generateKeyPair();
	}

	/** A certificate for key, signed by signer; a CA if ocspUrl is null and dn equals issuer; with the extended key usages eku, if any. */
	static X509Certificate cert(String dn, PublicKey key, String issuer, PrivateKey signer, long serial, String ocspUrl, KeyPurposeId... eku) throws Exception {
		// Validity runs from one day before now to 365 days after, so a certificate made at test
		// time is already valid and does not expire during the run.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365), new X500Name(dn), key);
		if (dn.equals(issuer)) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		if (null != ocspUrl) b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
				new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		if (eku.length > 0) b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(eku));
		// Always signs with SHA256withRSA, so signer must be an RSA private key; the EC encryption
		// certificate is therefore also signed by the RSA CA.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	/** Writes key and certificate as PKCS#12 (password "pw") and returns the path. */
	static String p12(Path dir, String name, PrivateKey key, X509Certificate c) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Alias "k" and password "pw" guard both the entry and the store; card() passes the same
		// "pw" as certPassword so the stub can open these files.
		ks.setKeyEntry("k", key, "pw".toCharArray(), new java.security.cert.Certificate[] { c });
		String path = dir.resolve(name + ".p12").toString();
		try (OutputStream out = new FileOutputStream(path)) { ks.store(out, "pw".toCharArray()); }
		return path;
	}

	/** One HBA card "H1" with PIN 1234 typed right at the terminal. */
	static Properties card(Path dir, X509Certificate qes, PrivateKey qesKey, KeyPair aut, X509Certificate autCert, KeyPair enc, X509Certificate encCert) throws Exception {
		Properties p = new Properties();
		String[] f = { "handle", "H1", "type", "HBA", "iccsn", "80276001", "ctId", "CT1", "slotId", "2", "holder", "Dr. Test", "pin", "1234", "enteredPin", "1234",
				"certPassword", "pw", "cert.C.QES.RSA", p12(dir, "qes", qesKey, qes), "cert.C.AUT.RSA", p12(dir, "aut", aut.getPrivate(), autCert) };
		// The array holds key/value pairs read two at a time under the prefix card.0., e.g.
		// f[0]="handle" and f[1]="H1" give card.0.handle=H1; since enteredPin equals pin, PIN
		// checks pass unless a test overrides enteredPin.
		for (int i = 0; i < f.length; i += 2) p.setProperty("card.0." + f[i], f[i + 1]);
		// Without enc the card has no C.ENC entry at all, which pinAndCertificateErrors relies on
		// for its 404.
		if (null != enc) p.setProperty("card.0.cert.C.ENC.ECC", p12(dir, "enc", enc.getPrivate(), encCert));
		return p;
	}

	/** A factory whose extra archive holds the entry, if name is not null. */
	static ReaderSignUnitFactory factory(String name, byte[] entry) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bo)) {
			// With a null name the jar stays empty; the same bytes then serve as both the main and
			// the extra archive.
			if (null != name) { jar.putNextEntry(new ZipEntry(name)); jar.write(entry); }
		}
		ReaderSignUnitFactory f = new ReaderSignUnitFactory(new LogConfig(new Properties()), new JarArchive(bo.toByteArray()), ReaderSignUnitFactoryTest.SSC);
		f.setExtraArchive(new JarArchive(bo.toByteArray()));
		return f;
	}

	static SignUnit[] init(ReaderSignUnitFactory f, String name, GematikConnector conn) throws SignUnitException {
		// Fixes every argument except the card name and connector, so callers vary only those two.
		return f.initConnectorSignUnits(new ReaderSession(TerminalFactory.getDefault()), name, conn, false, 0, 0, true, false, false, false, false, false,
				null, null, null, null, null, null);
	}

	@Test
	void connectorCardAndUnit() throws Exception {
		// QES is a self-signed CA certificate whose key also signs the AUT and ENC certificates,
		// so all three card certificates are told apart by their encodings.
		KeyPair ca = keys("RSA"), aut = keys("RSA"), enc = keys("EC");
		X509Certificate qes = cert("CN=QES", ca.getPublic(), "CN=QES", ca.getPrivate(), 1, null);
		X509Certificate autCert = cert("CN=AUT", aut.getPublic(), "CN=QES", ca.getPrivate(), 2, null);
		X509Certificate encCert = cert("CN=ENC", enc.getPublic(), "CN=QES", ca.getPrivate(), 3, null);
		Properties cfg = card(dir, qes, ca.getPrivate(), aut, autCert, enc, encCert);
		try (KonnektorStub stub = KonnektorStub.start(cfg)) {
			GematikConnector conn = new GematikConnector(stub.getUrl(), true);
			ReaderSignUnitFactory factory = factory(null, null);
			// Takes the first listed card, the only one the stub is configured with.
			ConnectorCardHandle c2 = factory.listConnectorCards(conn)[0];
			assertEquals("H1 HBA 80276001 CT1 2 Dr. Test", String.join(" ", c2.getCardHandle(), c2.getCardType(), c2.getIccsn(), c2.getCardTerminalId(),
					"" + c2.getSlotId(), c2.getHolderName()));
			ReaderSession session = new ReaderSession(TerminalFactory.getDefault());
			SignUnit unit = factory.initConnectorSignUnits(session, null, conn, false, 0, 0, true, false, false, false, false, false, null, null, null, null, null, null)[0];
			ConnectorCard card = (ConnectorCard) unit.getSigner();
			assertArrayEquals(qes.getEncoded(), card.readCertificate()); // ECC answers 404, RSA follows
			assertArrayEquals(autCert.getEncoded(), card.readPublicKey());
			assertArrayEquals(encCert.getEncoded(), card.readEncryptionCertificate()); // ECC first
			assertTrue(card.verifyPin(null));
			// 51 zero bytes go in as digestInfo; the result verifies under NONEwithRSA against the
			// AUT certificate, which shows decryptData applies the AUT private key in a raw RSA
			// operation to exactly these bytes.
			byte[] digestInfo = new byte[51];
			Signature v = Signature.getInstance("NONEwithRSA");
			v.initVerify(autCert);
			v.update(digestInfo);
			assertTrue(v.verify(card.decryptData(digestInfo)));
			assertEquals("Qualified signature without secure PIN entry not possible with a connector.",
					assertThrows(CardException.class, () -> unit.sign(new byte[32], "1234".getBytes())).getMessage());

			// Asking the same session again yields no second unit, as asserted.
			assertEquals(0, factory.initConnectorSignUnits(session, null, conn, false, 0, 0, true, false, false, false, false, false, null, null, null, null, null, null).length);
			// a search canceled while the card is prepared, with errors reported, gives no unit
			SignatureListener cancel = (u, s, slot) -> factory.cancelSearches();
			assertEquals(0, factory.initConnectorSignUnits(new ReaderSession(TerminalFactory.getDefault()), null, conn, true, 0, 0, true, false, false, false,
					false, false, null, null, null, cancel, null, null).length);
			// A card name that matches no card at the stub yields an empty array rather than an
			// exception.
			assertEquals(0, init(factory, "SMC-B ICCSN=1", conn).length);
			// With the connector flag false, listing returns null while initialising throws, so
			// callers see two different outcomes for the same setting.
			assertNull(factory.listConnectorCards(new GematikConnector(stub.getUrl(), false)));
			assertEquals("A gematik connector is not active in the configuration dialog.",
					assertThrows(SignUnitException.class, () -> init(factory, null, new GematikConnector(stub.getUrl(), false))).getMessage());
			stub.stop();
			// After the stub stops and the card list is reset, init contacts the stopped stub, and
			// the refused connection's exception class appears in the message.
			factory.resetConnectorCardList();
			assertTrue(assertThrows(SignUnitException.class, () -> init(factory, null, conn)).getMessage()
					.startsWith("Could not query the cards available at the Connector: java.net.ConnectException"));
		}
	}

	@Test
	void pinAndCertificateErrors() throws Exception {
		// One RSA pair serves as CA, QES and AUT key, and no ENC key is passed, so the card holds
		// only RSA QES and AUT certificates.
		KeyPair ca = keys("RSA");
		X509Certificate qes = cert("CN=QES", ca.getPublic(), "CN=QES", ca.getPrivate(), 1, null);
		Properties cfg = card(dir, qes, ca.getPrivate(), ca, qes, null, null);
		// A wrong entered PIN makes every verification below fail.
		cfg.setProperty("card.0.enteredPin", "9999");
		try (KonnektorStub stub = KonnektorStub.start(cfg)) {
			ConnectorCard card = new ConnectorCard(factory(null, null).listConnectorCards(new GematikConnector(stub.getUrl(), true))[0]);
			// Each of the three calls gets HTTP 403, and the reported counter drops from 2 to 1 to
			// 0.
			for (String left : new String[] { "2", "1", "0" })
				assertTrue(assertThrows(CardException.class, () -> card.verifyPin(null)).getMessage().matches(
						"Could not verify the authentication PIN of the card with the handle H1 connected to the connector: HTTP 403 .*: Wrong PIN, " + left + " attempts left"));
			// Even with the entered PIN set to match, the next call is answered with 423 once the
			// counter has reached zero.
			cfg.setProperty("card.0.enteredPin", "1234");
			assertTrue(assertThrows(CardException.class, () -> card.verifyPin(null)).getMessage().endsWith("HTTP 423 from " + stub.getUrl() + "/VerifyPin: PIN blocked"));
			// decryptData is refused because no PIN verification succeeded on this card.
			assertTrue(assertThrows(CardException.class, () -> card.decryptData(new byte[20])).getMessage().endsWith(": PIN not verified on card H1"));
			// The C.ENC lookup ends with the RSA variant and its 404, since card.0 has no
			// encryption certificate.
			assertTrue(assertThrows(CardException.class, () -> card.readEncryptionCertificate()).getMessage().endsWith(
					"Could not read the C.ENC RSA certificate from the connector for card handle H1: HTTP 404 from " + stub.getUrl() + "/ReadCardCertificate: No RSA certificate C.ENC on card H1"));
		}
	}
}
