/*
 * Tests ReaderSignUnitFactory against a simulated card reader and against PKCS#12 soft keys.
 * makeKey creates one RSA key and a self-signed certificate and stores them in a PKCS#12 file that
 * the simulated card also loads, so signatures from card and soft key can both be checked with
 * verifies. Factory supplies an in-memory archive mapping ATRs to card types and records reported
 * errors, and Recorder logs the callbacks in order. Each test builds a terminal with sim, creates
 * units with init, and drives signing, PIN handling, card detection, errors or search
 * cancellation.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import stubs.card.SimCard;
import stubs.card.SimCardOs;
import stubs.card.SimTerminal;

/** Sign units for cards in a (simulated) reader and for soft keys. */
class ReaderSignUnitFactoryTest {

	/**
	 * Each ATR is mapped to a card type in the cards.properties that archive writes; READER names
	 * simulated reader 0.
	 */
	static final String BNOTK_ATR = "3BDF96FF8131FE45805B44452E424E4F544B3130308105A0", DRV_MASS_ATR = "3B8480014452564D00",
			DRV_SINGLE_ATR = "3B8480014452565300", UA_ATR = "3B8480014E55414100", READER = "Sim Reader 0";
	/**
	 * The six-digit PIN the simulated card accepts, and the message whose SHA-256 hash is signed.
	 */
	static final byte[] PIN = "123456".getBytes(), MSG = "document".getBytes();

	@TempDir static Path dir;
	static Path p12;
	static X509Certificate cert;
	static PrivateKey privateKey;

	/**
	 * A new Recorder per test, since JUnit creates one instance per test method.
	 */
	final Recorder rec = new Recorder();

	@BeforeAll
	static void makeKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair kp = gen.generateKeyPair();
		privateKey = kp.getPrivate();
		X500Name name = new X500Name("CN=Test Signer");
		// Valid from a minute ago for 365 days of 86400000 ms; the serial 4711 shows up as the
		// card label in the first test.
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4711),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L * 365), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey)));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The key is stored under alias signer with password secret, which sim and the soft key
		// tests hand in.
		ks.setKeyEntry("signer", privateKey, "secret".toCharArray(), new java.security.cert.Certificate[] {cert});
		p12 = dir.resolve("signer.p12");
		try (OutputStream out = Files.newOutputStream(p12)) { ks.store(out, "secret".toCharArray()); }
	}

	/** Records the callbacks of the units, in order. */
	static class Recorder implements SearchCallback, CardSlotProvider, SignatureListener, ResultCallback {
		/**
		 * Copy-on-write, because the search thread adds events while the whenSearching thread
		 * reads them.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		String veto;
		public void onMessage(String p) { events.add("message"); }
		public void onFinished() { events.add("finished"); }
		/**
		 * getCard and getListener return null, so units get no slot or listener from this
		 * provider.
		 */
		public CardSlot getCard(int h) { return null; }
		public SignatureListener getListener(int h) { return null; }
		public void setLabel(int h, String label) { events.add("label " + h + " " + label); }
		public void onCardRemoved(int h) { events.add("removed " + h); }
		public void onCardInserted(int h) { events.add("inserted " + h); }
		public void onSignatureRequest(SignUnit u, SignerBase s, CardSlot slot) throws PropertyVetoException {
			events.add("request");
			// A non-null veto rejects the request, and softKeyHandedIn expects this message from
			// the init.
			if (null != veto) throw new PropertyVetoException(veto, null);
		}
		/**
		 * Only the signature length is recorded: 256 bytes for the 2048-bit key.
		 */
		public void acceptResult(byte[] sig, byte[] hash, byte[] x) { events.add("result " + sig.length); }
		/**
		 * Drops message events so that order checks do not depend on how many were sent.
		 */
		List<String> withoutMessages() { return events.stream().filter(e -> !"message".equals(e)).toList(); }
	}

	static class Factory extends ReaderSignUnitFactory {
		final List<String> errors = new CopyOnWriteArrayList<String>();
		Factory(LogConfig config, SignServerConnector ssc) throws Exception { super(config, archive(), ssc); }
		/**
		 * Collects errors in a list so that tests run with reporting on can read them.
		 */
		@Override protected void reportError(String message) { errors.add(message); }
	}

	/**
	 * A connector that returns null or 0 from every method; readerErrors checks that a null
	 * connector is refused.
	 */
	static final SignServerConnector SSC = new SignServerConnector() {
		public AttributeCertificate[] requestAttributeCertificates(CertificateHolder c) { return null; }
		public String getProxyHost() { return null; }
		public int getProxyPort() { return 0; }
		public String getProxyCredentials() { return null; }
		public SSLContext getTlsClientContext() { return null; }
	};

	/**
	 * Builds the jar in memory: cards.properties maps each ATR to a card type, and oids.properties
	 * names one OID.
	 */
	static JarArchive archive() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new ZipEntry("driver/cards.properties"));
			jar.write((BNOTK_ATR + "=BNOTK_STARCOS35\n" + DRV_MASS_ATR + "=DRV_MASS\n" + DRV_SINGLE_ATR + "=DRV_SINGLE\n"
					+ UA_ATR + "=BNOTK_UA\n").getBytes(StandardCharsets.ISO_8859_1));
			jar.putNextEntry(new ZipEntry("oids.properties"));
			jar.write("2.5.4.3=CN\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		return new JarArchive(bytes.toByteArray());
	}

	/**
	 * settings.directory points into the temp directory; the arguments follow in pairs as key,
	 * value.
	 */
	static LogConfig config(String... keysAndValues) {
		Properties p = new Properties();
		p.setProperty("settings.directory", dir.resolve("settings").toString());
		for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return new LogConfig(p);
	}

	/**
	 * reader.0 names the simulated reader, so init looks for that terminal.
	 */
	static Factory factory() throws Exception { return new Factory(config("reader.0", READER), SSC); }

	/** The simulated reader with a card of the given ATR and profile; extra keys override. */
	static TerminalFactory sim(String atr, String profile, String... keysAndValues) throws Exception {
		Properties p = new Properties();
		String[] base = {"name", READER, "atr", atr, "profile", profile, "imageId", "02000008", "iccsn", "80276001011234567890",
				"pin", "123456", "keyStore", p12.toString(), "keyStorePassword", "secret"};
		// Base keys get the prefix reader.0. Extra pairs are set afterwards with full keys, so
		// they override, as reader.0.imageId does.
		for (int i = 0; i < base.length; i += 2) p.setProperty("reader.0." + base[i], base[i + 1]);
		for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return SimCard.factory(p);
	}

	/**
	 * A null terminal factory gives a null session, for the no-reader paths. The append flag is
	 * passed on; as the tests show, when it is true failures go to reportError instead of being
	 * thrown. rec fills all four callback roles.
	 */
	SignUnit[] init(Factory f, TerminalFactory tf, boolean append) throws SignUnitException {
		return f.initReaderSignUnits(f.getConfig(), null == tf ? null : new ReaderSession(tf), null, false, append, 0, 0, true, false,
				false, false, false, false, null, rec, rec, rec, rec, null, null);
	}

	/**
	 * Reaches the simulated card's operating system to read its signature counter.
	 */
	static SimCardOs os(TerminalFactory tf) throws Exception { return ((SimTerminal) tf.terminals().getTerminal(READER)).getCardOs(); }

	static byte[] sha256(byte[] msg) throws Exception { return MessageDigest.getInstance("SHA-256").digest(msg); }

	/**
	 * Units receive only the SHA-256 hash, yet the result must verify as SHA256withRSA over MSG,
	 * so the unit has to wrap the hash in a DigestInfo.
	 */
	static boolean verifies(byte[] sig) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(cert.getPublicKey());
		s.update(MSG);
		return s.verify(sig);
	}

	/**
	 * Passes when call throws and the exception message contains part.
	 */
	static void assertThrowsMessage(String part, Executable call) {
		Exception ex = assertThrows(Exception.class, call);
		assertTrue(ex.getMessage().contains(part), ex.getMessage());
	}

	/** Runs r once the search waits for the card. */
	void whenSearching(Runnable r) {
		// Polls every 10 ms for a message event, which the search sends while it waits, then runs
		// r; an interrupt ends the thread without running r.
		new Thread(() -> {
			try { while (!rec.events.contains("message")) Thread.sleep(10); } catch (InterruptedException ex) { return; }
			r.run();
		}).start();
	}

	@Test
	void starcosMultiCardSignsWithItsKey() throws Exception {
		SignUnit[] units = init(factory(), sim(BNOTK_ATR, "esign"), false);
		assertEquals(1, units.length);
		SignUnit unit = units[0];
		// The card is inserted, the request is made, the label becomes 4711, and the search
		// finishes.
		assertEquals(List.of("inserted 0", "request", "label 0 4711", "finished"), rec.withoutMessages());
		assertTrue(rec.events.contains("message"));
		BnotkStarcosCard card = (BnotkStarcosCard) unit.getSigner();
		assertEquals("BNotK 3.5 multi", card.getReaderName());
		// The multi card reports Integer.MAX_VALUE as its remaining count.
		assertEquals(Integer.MAX_VALUE, card.getRemainingSignatures());
		assertEquals("80276001011234567890", card.getSerialNumber());
		assertArrayEquals(cert.getEncoded(), card.readCertificate());

		assertTrue(verifies(unit.sign(sha256(MSG), PIN)));
		assertTrue(rec.events.contains("result 256"));
		// A null PIN still signs because the PIN verified in the previous call holds.
		assertTrue(verifies(unit.sign(sha256(MSG), null)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		// hashData, given an RSA PKCS#1 ciphertext made with the certificate's key, returns the
		// plaintext.
		assertArrayEquals("secret".getBytes(), card.hashData(rsa.doFinal("secret".getBytes())));
		// decryptData applied to a DigestInfo with code 3 yields a valid SHA256withRSA signature.
		assertTrue(verifies(card.decryptData(CardBaseImpl.digestInfo(3, sha256(MSG)))));

		// release clears the signer and reports the removal of card 0.
		unit.release();
		assertNull(unit.getSigner());
		assertTrue(rec.events.contains("removed 0"));
	}

	@Test
	void wrongPinCountsDownThenBlocks() throws Exception {
		SignUnit unit = init(factory(), sim(BNOTK_ATR, "esign"), false)[0];
		// Three wrong PINs count the retries down from 2 to 0, shown in the exception's retries
		// and message.
		for (int left = 2; left >= 0; left--) {
			CardException ex = assertThrows(CardException.class, () -> unit.sign(sha256(MSG), "111111".getBytes()));
			assertEquals(603, ex.getErrorCode());
			assertEquals(left, ex.getRetries());
			assertTrue(ex.getMessage().contains("" + left), ex.getMessage());
		}
		// Once blocked, even the correct PIN fails, with message 12000006.
		CardException blocked = assertThrows(CardException.class, () -> unit.sign(sha256(MSG), PIN));
		assertEquals(603, blocked.getErrorCode());
		assertEquals(ErrorMessages.getMessage(12000006), blocked.getMessage());
	}

	@Test
	void pinRulesAndPinState() throws Exception {
		SignUnit unit = init(factory(), sim(BNOTK_ATR, "esign"), false)[0];
		BnotkStarcosCard card = (BnotkStarcosCard) unit.getSigner();
		// Five digits give 1034, thirteen give 1035, and a letter among six characters gives 603,
		// the same code as a wrong PIN.
		assertEquals(1034, assertThrows(CardException.class, () -> card.verifySignaturePin("12345".getBytes())).getErrorCode());
		assertEquals(1035, assertThrows(CardException.class, () -> card.verifySignaturePin("1234567890123".getBytes())).getErrorCode());
		assertEquals(603, assertThrows(CardException.class, () -> card.verifySignaturePin("12345a".getBytes())).getErrorCode());
		// A three-character PinEntry is refused with the same 1034 as the five-digit PIN.
		assertEquals(1034, assertThrows(CardException.class,
				() -> card.signHashWithPin(null, sha256(MSG), null, false, new PinEntry("123".toCharArray()))).getErrorCode());
		// the format-2 PIN block of a PIN entry
		assertTrue(verifies(card.signHashWithPin(null, sha256(MSG), null, false, new PinEntry("123456".toCharArray()))));
		// After resetPinState the card needs the PIN again, so a null PIN yields status 0x6982.
		card.resetPinState();
		assertEquals(0x6982, assertThrows(CardStatusException.class, () -> unit.sign(sha256(MSG), null)).getErrorCode());
	}

	@Test
	void limitedCardAllows99SignaturesPerPin() throws Exception {
		// Image ID 02000009 with this ATR makes the factory create the limited card.
		TerminalFactory tf = sim(BNOTK_ATR, "esign", "reader.0.imageId", "02000009");
		SignUnit unit = init(factory(), tf, false)[0];
		LimitedStarcosCard card = (LimitedStarcosCard) unit.getSigner();
		assertEquals("BNotK 3.5 100", card.getReaderName());
		// Before any PIN the card allows nothing: signing without PIN fails with message 12000014
		// for 99, and the card counter stays at 0.
		assertEquals(0, card.getRemainingSignatures());
		assertThrowsMessage(ErrorMessages.formatMessage(12000014, "99"), () -> unit.sign(sha256(MSG), null));
		assertEquals(0, os(tf).getSignatureCount());
		assertTrue(verifies(unit.sign(sha256(MSG), PIN)));
		// One signature with the PIN and 98 without use up the 99 allowed per PIN; the next one
		// fails, and the counter stays at 99.
		for (int i = 0; i < 98; i++) assertTrue(verifies(unit.sign(sha256(MSG), null)));
		assertEquals(0, card.getRemainingSignatures());
		assertThrowsMessage("99", () -> unit.sign(sha256(MSG), null));
		assertEquals(99, os(tf).getSignatureCount());
		assertTrue(verifies(unit.sign(sha256(MSG), PIN)));
		// A new PIN signs once and leaves 98 of its 99.
		assertEquals(98, card.getRemainingSignatures());
		card.resetPinState();
		// resetPinState sets the allowance back to 0.
		assertEquals(0, card.getRemainingSignatures());
		// a wrong PIN, typed or entered, allows no signature
		for (Executable wrongPin : new Executable[] { () -> unit.sign(sha256(MSG), "111111".getBytes()),
				() -> card.signHashWithPin(null, sha256(MSG), null, false, new PinEntry("111111".toCharArray())) }) {
			assertEquals(603, assertThrows(CardException.class, wrongPin).getErrorCode());
			assertEquals(0, card.getRemainingSignatures());
		}
		assertThrowsMessage(ErrorMessages.formatMessage(12000014, "99"), () -> unit.sign(sha256(MSG), null));
	}

	@Test
	void drvMassAndSingleCards() throws Exception {
		// On the mass card, the PIN given in the first call covers the second.
		SignUnit mass = init(factory(), sim(DRV_MASS_ATR, "pkcs15"), false)[0];
		assertEquals("DRV Massensignaturkarte", mass.getSigner().getReaderName());
		assertTrue(verifies(mass.sign(sha256(MSG), PIN)));
		assertTrue(verifies(mass.sign(sha256(MSG), null)));

		// pinPerSignature true makes each signature need the PIN: null fails with 0x6982, and the
		// PIN works again.
		SignUnit single = init(factory(), sim(DRV_SINGLE_ATR, "pkcs15", "reader.0.pinPerSignature", "true"), false)[0];
		assertInstanceOf(DrvSingleSignatureCard.class, single.getSigner());
		assertTrue(verifies(single.sign(sha256(MSG), PIN)));
		assertEquals(0x6982, assertThrows(CardStatusException.class, () -> single.sign(sha256(MSG), null)).getErrorCode());
		assertTrue(verifies(single.sign(sha256(MSG), PIN)));

		TerminalFactory tf = sim(DRV_MASS_ATR, "pkcs15");
		// A card built directly on a CardChannel from connect("*") signs without the factory.
		DrvMassSignatureCard direct = new DrvMassSignatureCard(new CardChannel(tf.terminals().getTerminal(READER).connect("*"), READER), true);
		assertTrue(verifies(direct.signHash(null, sha256(MSG), null, false, PIN)));
	}

	@Test
	void cardDetectionByAtrAndImageId() throws Exception {
		// Image ID 02000001 with this ATR is rejected as unknown.
		assertThrowsMessage("Starcos 3.5 card with unknown imageID: 02000001",
				() -> init(factory(), sim(BNOTK_ATR, "esign", "reader.0.imageId", "02000001"), false));
		assertThrowsMessage("Unknown card with ATR 3B8480015858585800 in " + READER, () -> init(factory(), sim("3B8480015858585800", "pkcs15"), false));
		String edition = "Bitte kontaktieren Sie Beispielsoft, um die Musterklient-Edition";
		// This ATR maps to a card type the factory refuses with the edition message.
		assertThrowsMessage(edition, () -> init(factory(), sim(UA_ATR, "ua"), false));
		Factory f = factory();
		// With reporting on, a unit without a signer is returned, and the error starts with the
		// reader 0 prefix.
		SignUnit[] units = init(f, sim(UA_ATR, "ua"), true);
		assertNull(units[0].getSigner());
		assertTrue(f.errors.get(0).startsWith("Could not initialise card reader 0: ") && f.errors.get(0).contains(edition), f.errors.get(0));
	}

	@Test
	void softCertificateFromConfiguration() throws Exception {
		List<String> log = new CopyOnWriteArrayList<String>();
		// A Logger subclass that keeps each published message, so the test can read what the
		// factory logs.
		new Logger(null, null, 20) { @Override protected void publish(LogRecord r) { log.add(r.getMessage()); } };
		Factory f = new Factory(config("softcert.0.file", p12.toString(), "softcert.0.pin", "secret"), SSC);
		SignUnit[] units = init(f, null, true);
		// With no reader.0 key the factory logs that zero readers are configured and still builds
		// soft cert unit 0.
		assertTrue(log.contains("No entry \"reader.0\" in property file. 0 smart card readers configured."), log.toString());
		assertInstanceOf(SoftKeyStore.class, units[0].getSigner());
		assertTrue(verifies(units[0].sign(sha256(MSG), null)));
		// A wrong PIN on the soft key signature yields the same 603 as on a card.
		assertEquals(603, assertThrows(CardException.class, () -> units[0].sign(sha256(MSG), "bad".getBytes())).getErrorCode());

		// A wrong password in the configuration gives no unit and a log entry naming soft cert
		// unit 0/0.
		assertEquals(0, init(new Factory(config("softcert.0.file", p12.toString(), "softcert.0.pin", "wrong"), SSC), null, true).length);
		assertTrue(log.stream().anyMatch(m -> m.contains("Could not initialise soft cert signature unit 0/0: ")), log.toString());
	}

	@Test
	void softKeyHandedIn() throws Exception {
		Factory f = factory();
		// KeyMaterial over the raw PKCS#12 bytes; its second argument is null.
		KeyMaterial km = new KeyMaterial(Files.readAllBytes(p12), null);
		SignUnit unit = f.initSoftKeySignUnits(km, "secret", rec, rec, rec, null)[0];
		assertTrue(verifies(unit.sign(sha256(MSG), null)));
		// Soft units send no insert event, only request, label with null, and the result.
		assertEquals(List.of("request", "label 0 null", "result 256"), rec.withoutMessages());
		// After reset, signing fails with a message naming the certificate subject.
		unit.reset();
		assertThrowsMessage("No card is ready in sign unit CN=Test Signer", () -> unit.sign(sha256(MSG), null));
		// A wrong password makes the init itself fail.
		assertThrowsMessage("Error at soft key init: ", () -> f.initSoftKeySignUnits(km, "wrong", rec, rec, rec, null));
		rec.veto = "not this key";
		// The veto thrown in onSignatureRequest aborts the init with its message.
		assertThrowsMessage("not this key", () -> f.initSoftKeySignUnits(km, "secret", rec, rec, rec, null));
	}

	@Test
	void digestInfoFollowsTheHashLength() throws Exception {
		// Null callbacks are passed in this test.
		SignUnit unit = factory().initSoftKeySignUnits(new KeyMaterial(Files.readAllBytes(p12), null), "secret", null, null, null, null)[0];
		String[] algs = {"SHA-1", "SHA-256", "SHA-384", "SHA-512"};
		// Each code pairs with the algorithm at the same index. The pairing is checked by
		// comparing raw NONEwithRSA over digestInfo with the JDK's own SHAxwithRSA signature.
		int[] codes = {6, 3, 4, 5};
		for (int i = 0; i < algs.length; i++) {
			byte[] hash = MessageDigest.getInstance(algs[i]).digest(MSG);
			Signature jdk = Signature.getInstance(algs[i].replace("-", "") + "withRSA");
			jdk.initSign(privateKey);
			jdk.update(MSG);
			byte[] expected = jdk.sign();
			Signature raw = Signature.getInstance("NONEwithRSA");
			raw.initSign(privateKey);
			raw.update(CardBaseImpl.digestInfo(codes[i], hash));
			assertArrayEquals(expected, raw.sign(), algs[i]);
			// The unit is checked only for hashes longer than 20 bytes, so SHA-1 is skipped.
			if (hash.length > 20) assertArrayEquals(expected, unit.sign(hash, null), algs[i]);
		}
		// A 33-byte hash matches no supported length.
		assertThrowsMessage("Unsupported hash length 33", () -> unit.sign(new byte[33], null));
	}

	@Test
	void readerErrors() throws Exception {
		TerminalFactory tf = sim(BNOTK_ATR, "esign");
		// The configured name is absent from the simulated terminals. Without reporting this
		// throws; with reporting it is reported with the reader 0 prefix.
		assertThrowsMessage("Card reader \"Nowhere\" not found.", () -> init(new Factory(config("reader.0", "Nowhere"), SSC), tf, false));
		Factory f = new Factory(config("reader.0", "Nowhere"), SSC);
		init(f, tf, true);
		assertTrue(f.errors.get(0).startsWith("Could not initialise card reader 0: "), f.errors.get(0));
		// A null connector and a null session each stop the init with their own message.
		assertThrowsMessage("SecSigner-Connector is null", () -> init(new Factory(config("reader.0", READER), null), tf, false));
		assertThrowsMessage("No card reader access", () -> init(factory(), null, false));
		// no reader configured and the UI cannot handle exceptions: the first reader is tried
		Factory noReader = new Factory(config(), SSC);
		// The fourth argument true with no reader.0 key makes the factory fall back to the first
		// terminal, the simulated one.
		SignUnit[] units = noReader.initReaderSignUnits(noReader.getConfig(), new ReaderSession(tf), null, true, false, 0, 0, true,
				false, false, false, false, false, null, rec, rec, rec, rec, null, null);
		assertInstanceOf(BnotkStarcosCard.class, units[0].getSigner());
	}

	@Test
	void searchWaitsForTheCardAndCanBeCanceled() throws Exception {
		// present false starts the reader without a card; whenSearching inserts one once the
		// search reports that it waits.
		TerminalFactory tf = sim(BNOTK_ATR, "esign", "reader.0.present", "false");
		whenSearching(() -> ((SimTerminal) assertDoesNotThrow(() -> tf.terminals().getTerminal(READER))).setCardPresent(true));
		assertNotNull(init(factory(), tf, false)[0].getSigner());

		// Events are cleared so the first search's events do not count.
		rec.events.clear();
		Factory f = factory();
		// cancelSearches from the helper thread ends the waiting search. It throws, and only
		// finished is sent, with no insert or request.
		whenSearching(f::cancelSearches);
		assertThrowsMessage("Card search canceled.", () -> init(f, sim(BNOTK_ATR, "esign", "reader.0.present", "false"), false));
		assertEquals(List.of("finished"), rec.withoutMessages());

		// with errors reported, a canceled search gives no unit
		rec.events.clear();
		// With reporting on, the canceled search yields an empty array, and its message goes to
		// reportError.
		whenSearching(f::cancelSearches);
		assertEquals(0, init(f, sim(BNOTK_ATR, "esign", "reader.0.present", "false"), true).length);
		assertTrue(f.errors.get(0).contains("Card search canceled."), f.errors.toString());
	}
}
