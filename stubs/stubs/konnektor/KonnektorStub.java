/*
 * Builds one card per consecutive card.n.handle property and keeps each PKCS#12 key entry under
 * the key "<ref>.<RSA|ECC>". It then serves requests on the loopback interface. handle is
 * synchronized, so requests run one at a time against shared card state. A successful VerifyPin
 * sets the card's pinVerified flag, which ExternalAuthenticate requires. A failed VerifyPin clears
 * the flag and lowers the retry count until the card answers 423.
 */
package stubs.konnektor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a gematik Konnektor with card terminals and the cards in them (HBA, SMC-B, ...). It speaks the plain
 * protocol of seltato's GematikConnector client, not the Konnektor's SOAP services: POST to
 * {@code <url>/GetCards|ReadCardCertificate|VerifyPin|ExternalAuthenticate}, bodies and answers in Properties format,
 * errors as non-2xx with one text line. Listens on 127.0.0.1.
 * <p>Configuration per card n: {@code card.n.handle|type|iccsn|ctId|slotId|holder}, {@code .pin}, {@code .enteredPin}
 * (the PIN the simulated user types at the terminal; read at each VerifyPin, so a test may change it), {@code .pinRetries}
 * (3), {@code .cert.<ref>.<RSA|ECC>} = PKCS#12 file with {@code .certPassword}.
 */
public class KonnektorStub implements AutoCloseable {

	private static final class Card {
		final int n;
		final String handle, type;
		final Map<String, KeyStore.PrivateKeyEntry> certs = new HashMap<>();
		int retries, maxRetries;
		boolean pinVerified;

		Card(int n, String handle, String type) {
			this.n = n;
			this.handle = handle;
			this.type = type;
		}
	}

	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private final Properties cfg;
	private final Map<String, Card> cards = new HashMap<>();
	private final HttpServer server;

	private KonnektorStub(Properties cfg, int port) throws IOException, GeneralSecurityException {
		this.cfg = cfg;
		for (int n = 0; null != cfg.getProperty("card." + n + ".handle"); n++) {
			final String p = "card." + n + ".";
			final Card c = new Card(n, cfg.getProperty(p + "handle"), cfg.getProperty(p + "type"));
			c.maxRetries = c.retries = Integer.parseInt(cfg.getProperty(p + "pinRetries", "3"));
			final char[] pw = cfg.getProperty(p + "certPassword", "").toCharArray();
			for (String key : cfg.stringPropertyNames()) {
				if (key.startsWith(p + "cert.")) {
					final KeyStore ks = KeyStore.getInstance("PKCS12");
					try (InputStream in = new FileInputStream(cfg.getProperty(key))) {
						ks.load(in, pw);
					}
					for (Enumeration<String> a = ks.aliases(); a.hasMoreElements();) {
						final String alias = a.nextElement();
						if (ks.isKeyEntry(alias)) {
							c.certs.put(key.substring(p.length() + 5), (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(pw)));
							break;
						}
					}
				}
			}
			cards.put(c.handle, c);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/connector/", this::handle);
		server.start();
	}

	/** Starts on a free port. */
	public static KonnektorStub start(Properties cfg) throws IOException, GeneralSecurityException {
		return new KonnektorStub(cfg, 0);
	}

	/** @return the base URL for {@code new GematikConnector(url, true)} */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/connector";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void close() {
		stop();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String answer;
		try {
			final Properties req = new Properties();
			req.load(new StringReader(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			final String op = ex.getRequestURI().getPath().substring("/connector/".length());
			final Properties res = new Properties();
			switch (op) {
			case "GetCards": getCards(res); break;
			case "ReadCardCertificate": readCertificates(req, res); break;
			case "VerifyPin": verifyPin(req, res); break;
			case "ExternalAuthenticate": externalAuthenticate(req, res); break;
			default: throw new Failure(404, "Unknown operation " + op);
			}
			final StringWriter w = new StringWriter();
			res.store(w, null);
			answer = w.toString();
		} catch (Failure f) {
			code = f.code;
			answer = f.getMessage();
		} catch (Exception e) {
			code = 500;
			answer = e.toString();
		}
		final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void getCards(Properties res) {
		res.setProperty("card.count", Integer.toString(cards.size()));
		for (Card c : cards.values()) {
			for (String f : new String[] { "handle", "type", "iccsn", "ctId", "slotId", "holder" }) {
				res.setProperty("card." + c.n + "." + f, cfg.getProperty("card." + c.n + "." + f, ""));
			}
		}
	}

	private Card card(Properties req) throws Failure {
		final Card c = cards.get(req.getProperty("cardHandle"));
		if (null == c) {
			throw new Failure(404, "Unknown card " + req.getProperty("cardHandle"));
		}
		return c;
	}

	private KeyStore.PrivateKeyEntry entry(Card c, String ref, String crypt) throws Failure {
		final KeyStore.PrivateKeyEntry e = c.certs.get(ref + "." + crypt);
		if (null == e) {
			throw new Failure(404, "No " + crypt + " certificate " + ref + " on card " + c.handle);
		}
		return e;
	}

	private void readCertificates(Properties req, Properties res) throws Failure, GeneralSecurityException {
		final Card c = card(req);
		final String[] refs = req.getProperty("refs", "").split(",");
		for (int i = 0; i < refs.length; i++) {
			final X509Certificate cert = (X509Certificate) entry(c, refs[i].trim(), req.getProperty("crypt")).getCertificate();
			res.setProperty("certificate." + i, Base64.getEncoder().encodeToString(cert.getEncoded()));
		}
	}

	private void verifyPin(Properties req, Properties res) throws Failure {
		final Card c = card(req);
		final String pinRef = "SMC-B".equalsIgnoreCase(c.type) ? "PIN.SMC" : "PIN.CH";
		if (!pinRef.equals(req.getProperty("pinRef"))) {
			throw new Failure(404, "No PIN " + req.getProperty("pinRef") + " on card " + c.handle);
		}
		if (c.retries <= 0) {
			throw new Failure(423, "PIN blocked");
		}
		if (!cfg.getProperty("card." + c.n + ".pin", "").equals(cfg.getProperty("card." + c.n + ".enteredPin"))) {
			c.pinVerified = false;
			c.retries--;
			throw new Failure(403, "Wrong PIN, " + c.retries + " attempts left");
		}
		c.retries = c.maxRetries;
		c.pinVerified = true;
		res.setProperty("result", "OK");
	}

	private void externalAuthenticate(Properties req, Properties res) throws Failure, GeneralSecurityException {
		final Card c = card(req);
		final String crypt = req.getProperty("crypt");
		final PrivateKey key = entry(c, "C.AUT", crypt).getPrivateKey();
		if (!c.pinVerified) {
			throw new Failure(403, "PIN not verified on card " + c.handle);
		}
		final Signature s = Signature.getInstance("ECC".equals(crypt) ? "NONEwithECDSA" : "NONEwithRSA");
		s.initSign(key);
		s.update(Base64.getDecoder().decode(req.getProperty("data", "")));
		res.setProperty("signature", Base64.getEncoder().encodeToString(s.sign()));
	}

	/** Runs the stand-in. Arguments: port (0 for a free one), the configuration file. Prints the URL. */
	public static void main(String[] args) throws Exception {
		final Properties cfg = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			cfg.load(in);
		}
		System.out.println(new KonnektorStub(cfg, Integer.parseInt(args[0])).getUrl());
	}
}
