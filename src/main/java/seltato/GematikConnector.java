package seltato;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.Properties;

/**
 * Client of a gematik connector. It speaks this project's plain HTTP protocol: POST requests whose bodies
 * and answers are {@link Properties} text (UTF-8), not the Konnektor's SOAP services.
 */
public class GematikConnector {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	private final String baseUrl;
	private final boolean active;

	/**
	 * @param baseUrl the URL of the connector service, e.g. http://127.0.0.1:8080/connector
	 * @param active whether the connector is switched on in the configuration
	 */
	public GematikConnector(String baseUrl, boolean active) {
		this.baseUrl = baseUrl;
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Reads certificates of a card.
	 * @param refs the certificate references, e.g. C.AUT
	 * @param ecc true for the ECC certificates, false for the RSA ones
	 * @return the DER encoded certificates in the order of refs
	 */
	public byte[][] readCardCertificates(String cardHandle, String[] refs, boolean ecc) throws IOException, CardException {
		final Properties req = new Properties();
		req.setProperty("cardHandle", cardHandle);
		// The references are joined with commas, so a reference must not contain one.
		req.setProperty("refs", String.join(",", refs));
		req.setProperty("crypt", ecc ? "ECC" : "RSA");
		final Properties res = post("/ReadCardCertificate", req, null, CONNECT_TIMEOUT, READ_TIMEOUT);
		final byte[][] result = new byte[refs.length][];
		for (int i = 0; i < refs.length; i++) {
			// The answer holds certificate.0, certificate.1 and so on in the order of refs. Any
			// missing entry fails the whole call.
			final String cert = res.getProperty("certificate." + i);
			if (null == cert) {
				throw new CardException("The connector sent no certificate " + refs[i] + " for card handle " + cardHandle + ".");
			}
			result[i] = Base64.getDecoder().decode(cert);
		}
		return result;
	}

	/** Lets the user enter the PIN at the card terminal and has the card verify it. */
	public void verifyPin(String cardHandle, String pinRef) throws IOException, CardException {
		final Properties req = new Properties();
		req.setProperty("cardHandle", cardHandle);
		req.setProperty("pinRef", pinRef);
		final Properties res = post("/VerifyPin", req, null, CONNECT_TIMEOUT, READ_TIMEOUT);
		// Any result other than OK, including none at all, is a failure; a missing result shows as
		// null in the message.
		if (!"OK".equals(res.getProperty("result"))) {
			throw new CardException("PIN verification at the connector failed: " + res.getProperty("result"));
		}
	}

	/**
	 * Signs data with the authentication key of a card.
	 * @param authKey whether the key of C.AUT is used; the protocol always uses it
	 * @return the signature
	 */
	public byte[] externalAuthenticate(String cardHandle, byte[] data, boolean ecc, boolean authKey) throws IOException, CardException {
		// authKey is not sent, so both values produce the same request.
		final Properties req = new Properties();
		req.setProperty("cardHandle", cardHandle);
		req.setProperty("data", Base64.getEncoder().encodeToString(data));
		req.setProperty("crypt", ecc ? "ECC" : "RSA");
		final String sig = post("/ExternalAuthenticate", req, null, CONNECT_TIMEOUT, READ_TIMEOUT).getProperty("signature");
		if (null == sig) {
			throw new CardException("The connector sent no signature for card handle " + cardHandle + ".");
		}
		return Base64.getDecoder().decode(sig);
	}

	/**
	 * Lists the cards at the connector's card terminals.
	 * @throws ParseException if an entry of the answer is missing or not a number
	 */
	ConnectorCardHandle[] getCards(ProxyConfig proxy, int connectTimeout, int readTimeout) throws IOException, ParseException {
		final Properties res = post("/GetCards", new Properties(), proxy, connectTimeout, readTimeout);
		// card.count is required; a negative count makes the array allocation throw.
		final int count = number(res, "card.count");
		final ConnectorCardHandle[] cards = new ConnectorCardHandle[count];
		for (int n = 0; n < count; n++) {
			// Each card's entries use the index as prefix, for example card.0.handle; every one of
			// the six entries is required.
			final String p = "card." + n + ".";
			cards[n] = new ConnectorCardHandle(this, field(res, p + "handle"), field(res, p + "type"), field(res, p + "iccsn"),
					field(res, p + "ctId"), number(res, p + "slotId"), field(res, p + "holder"));
		}
		return cards;
	}

	private static String field(Properties p, String key) throws ParseException {
		final String v = p.getProperty(key);
		if (null == v) {
			throw new ParseException("Missing entry " + key + " in the answer of the connector", 0);
		}
		return v;
	}

	private static int number(Properties p, String key) throws ParseException {
		try {
			// Surrounding whitespace is trimmed before parsing.
			return Integer.parseInt(field(p, key).trim());
		} catch (NumberFormatException e) {
			throw new ParseException("Entry " + key + " of the answer of the connector is not a number", 0);
		}
	}

	private Properties post(String operation, Properties request, ProxyConfig proxy, int connectTimeout, int readTimeout) throws IOException {
		final StringWriter w = new StringWriter();
		// The Writer form of store does not escape non-Latin-1 characters, so the text is sent as
		// UTF-8 bytes. It starts with a date comment line.
		request.store(w, null);
		final HttpResponse res = HttpRequester.send(baseUrl + operation, "POST", null, w.toString().getBytes(StandardCharsets.UTF_8),
				"text/plain; charset=UTF-8", false, false, null, connectTimeout, readTimeout, proxy, false);
		final Properties answer = new Properties();
		// An empty body gives empty Properties, so the callers then fail on missing entries.
		answer.load(new StringReader(new String(res.getBody(), StandardCharsets.UTF_8)));
		return answer;
	}
}
