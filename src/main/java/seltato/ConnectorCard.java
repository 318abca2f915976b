/*
 * Presents a card reached through a gematik connector as a signer, with no local card channel.
 * Certificate reads, signing with the authentication key and PIN verification are passed to the
 * connector from the held ConnectorCardHandle, addressed by its handle ID. Hash signing without
 * the full document, local PIN checks, authenticate with a raw PIN and hashData are refused with a
 * CardException. Certificate reads try ECC first, fall back to RSA and demand exactly one
 * certificate back. PIN state is only a flag set after a successful connector PIN verification,
 * which isReady reports.
 */
package seltato;

import java.util.Random;

/**
 * Makes a smart card that is connected via a gematik connector available as a signature unit.<br>
 * Any card access is done through the {@link ConnectorCardHandle}. Note, however, that signature is
 * a little more limited than with a local smart card reader.
 */
public class ConnectorCard extends SignerBase implements CardInfo, RawDataSource, SecureSignable, SmartCardToken {

	/**
	 * Supplies the handle ID, card type, ICCSN, terminal and slot, and the connector that carries
	 * out every card operation.
	 */
	private ConnectorCardHandle cardHandle;
	/**
	 * Source of the bytes readRecord returns.
	 */
	private Random random;
	
	/**
	 * Set only by verifyPin after the connector accepts the PIN; no method here clears it.
	 */
	private boolean pinVerified = false;
	
	/**
	 * Initializes from the card connected via a gematik connector.
	 * @param cardHandle the card connected via a gematik connector
	 * @throws CardException if the initialization fails
	 */
	public ConnectorCard(ConnectorCardHandle cardHandle) throws CardException {
		// The base gets null instead of a channel, because every card access here goes through
		// cardHandle.
		super(null);
		this.cardHandle = cardHandle;
		random = new RandomWrapper(new Random());
	}

	@Override
	public CardStatus getCardStatus() {
		return null;
	}

	@Override
	public byte[] signHashWithPinAndFlag(byte[] desiredSecAttr, byte[] hash, KeyReference key, boolean isECC, boolean forHBCI, PinEntry pinEntry) throws CardStatusException, CardException {
		// The forHBCI flag is dropped and the call goes to signHashWithPin, so this variant throws
		// the same CardException.
		return signHashWithPin(desiredSecAttr, hash, key, isECC, pinEntry);
	}

	@Override
	public byte[] signHash(byte[] desiredSecAttr, byte[] hash, KeyReference key, boolean isECC, byte[] doc) throws CardException {
		throw new CardException("Qualified signature without secure PIN entry not possible with a connector.");
	}

	@Override
	public byte[] signHashWithPin(byte[] desiredSecAttr, byte[] hash, KeyReference key, boolean isECC, PinEntry pinEntry) throws CardException {
		throw new CardException("Signature via a gematik connector is only possible if the full document is supplied.");
	}

	@Override
	public byte[] decryptData(byte[] data) throws CardException {
		final String cardHandleId = cardHandle.getCardHandle();
		final boolean isECC = false;
		// The data is signed on the connector with the card's authentication key. isECC is fixed
		// to false, and the last argument comes from hasAuthCertificateKey, which reads C.AUT
		// again on each call.
		try {
			return cardHandle.getConnector().externalAuthenticate(cardHandleId, data, isECC, hasAuthCertificateKey());
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new CardException("Could not sign using the authentication key of the card with the handle " + cardHandleId + " connected to the connector: " + e.getMessage());
		}
	}

	public boolean hasAuthCertificateKey() throws CardException {
		// True when the C.AUT certificate parses and has a public key; if reading or parsing
		// fails, a CardException is thrown instead of returning false.
		return null != readAuthCertificates()[0].getPublicKey();
	}

	@Override
	public void verifySignaturePin(byte[] pin) throws CardException {
		throw new CardException("Qualified signature PIN verify only possible with a locally attached card reader.");
	}

	@Override
	public void verifyPinEntry(PinEntry pinEntry) throws CardStatusException, CardException {
		throw new CardException("Qualified signature PIN verify only possible with a locally attached card reader.");
	}

	@Override
	public void resetPinState() throws CardStatusException, CardException {
	}

	@Override
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}

	@Override
	public void authenticate(byte[] pin) throws CardStatusException, CardException {
		throw new CardException("Only secure PIN entry allowed to verify the authentication PIN of a card in a card reader connected to the connector.");
	}

	@Override
	public boolean verifyPin(PinEntry pinEntry) throws CardStatusException, CardException {
		final String cardHandleId = cardHandle.getCardHandle();
		// SMC-B cards have their own PIN reference, all other cards use the cardholder PIN
		final String secKeyRef = "SMC-B".equalsIgnoreCase(cardHandle.getCardType()) ? "PIN.SMC" : "PIN.CH";
		try {
			// If the connector throws, pinVerified keeps its previous value and the cause message
			// goes into the CardException.
			cardHandle.getConnector().verifyPin(cardHandleId, secKeyRef);
			pinVerified = true;
			return true;
		} catch (Exception e) {
			throw new CardException("Could not verify the authentication PIN of the card with the handle " + cardHandleId + " connected to the connector: " + e.getMessage());
		}
	}

	@Override
	public boolean isReady() {
		return pinVerified;
	}

	@Override
	public byte[] readCertificate() throws CardStatusException, CardException {
		// The card type is compared ignoring case: an SMC-B gives C.SIG, any other type gives
		// C.QES.
		final String ref = "SMC-B".equalsIgnoreCase(cardHandle.getCardType()) ? "C.SIG" : "C.QES";
		return readCertificate(ref);
	}

	public CertificateHolder[] readAuthCertificates() throws CardException {
		try {
			// Wraps the full C.AUT certificate that readPublicKey returns; any read or parse
			// failure becomes a CardException.
			return new CertificateHolder[] { new CertificateHolder( readPublicKey() ) };
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new CardException("Failed to read the authentication certificate from the connector: " + e.getMessage());
		}
	}

	@Override
	public byte[] readPublicKey() throws CardStatusException, CardException {
		// Returns the encoded C.AUT certificate, not a bare key.
		return readCertificate("C.AUT");
	}
	
	/**
	 * Reads a certificate from the card via the gematik connector.
	 * Tries the ECC certificate first and falls back to the RSA certificate.
	 * @param ref the certificate reference to read, e.g. C.AUT
	 * @return the encoded certificate
	 * @throws CardException if the certificate cannot be read or not exactly one certificate was received
	 */
	private final byte[] readCertificate(String ref) throws CardException {
		final String cardHandleId = cardHandle.getCardHandle();
		byte[][] result;
		try {
			final boolean readECC = true;
			result = cardHandle.getConnector().readCardCertificates(cardHandleId, new String[] { ref }, readECC);
		} catch (Exception e) {
			// An ECC failure is only logged; the RSA request below decides whether the read fails.
			Logger.logWarning("Could not read the " + ref + " ECC certificate from the connector for card handle " + cardHandleId + ". Will look for an RSA certificate. " + e.getMessage());
			try {
				final boolean readECC = false;
				result = cardHandle.getConnector().readCardCertificates(cardHandleId, new String[] { ref }, readECC);
			} catch (Exception rsae) {
				throw new CardException("Could not read the " + ref + " RSA certificate from the connector for card handle " + cardHandleId + ": " + rsae.getMessage());
			}
		}
		// A null result or a count other than one is an error, for example two certificates give
		// "2 C.AUT certificates received ... instead of 1."
		if ( (null == result) || (result.length != 1) ) {
			throw new CardException(null == result ? "No " + ref + " certificate received from the connector for card handle " + cardHandleId + "." :
				result.length + " " + ref + " certificates received from the connector for card handle " + cardHandleId + " instead of 1.");
		}
		return result[0];
	}

	@Override
	public byte[] hashData(byte[] data) throws CardException {
		throw new CardException("Decryption only possible with a locally attached card reader.");
	}

	@Override
	public byte[] readEncryptionCertificate() throws CardException {
		return readCertificate("C.ENC");
	}

	@Override
	public byte[] readRecord(int length) {
		// No card is read: the result is length random bytes from the wrapped generator, and a
		// negative length throws NegativeArraySizeException.
		final byte[] result = new byte[length];
		random.nextBytes(result);
		return result;
	}

	@Override
	public int getMinPinLength() {
		return 6;
	}

	@Override
	public int getMaxPinLength() {
		return 8;
	}

	@Override
	public String getLabel() {
		return "Verschlüsselungs-PIN";
	}

	@Override
	public int getSlotCount() {
		return 6;
	}

	@Override
	public int getFlags() {
		return 8;
	}

	@Override
	public String getReaderName() {
		// Built from the card type and ICCSN; getCardName returns the same text.
		return cardHandle.getCardType() + " ICCSN=" + cardHandle.getIccsn();
	}

	@Override
	public String getSerialNumber() {
		// Describes where the card sits, its terminal and slot, rather than a serial number stored
		// on the card.
		return "Card terminal " + cardHandle.getCardTerminalId() + ", slot " + cardHandle.getSlotId();
	}

	@Override
	public String getCardName() {
		return getReaderName();
	}

	@Override
	public boolean hasOpenSession() throws CardException {
		return true;
	}

	@Override
	public String getCardVersion() throws CardException {
		return "[not known]";
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

}
