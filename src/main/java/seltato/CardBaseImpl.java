package seltato;

import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

/** Base of the signature cards with an ISO 7816-4 application: signature PIN 0x81,
 * signature key 0x84, authentication key 0x83, decipher key 0x82 and the certificate in EF C000. */
public abstract class CardBaseImpl extends SignerBase
{
	protected static final int PIN_REF = 0x81;
	protected static final int SIGNATURE_KEY = 0x84;
	protected static final int AUTHENTICATION_KEY = 0x83;
	protected static final int DECIPHER_KEY = 0x82;
	protected static final int CERTIFICATE_EF = 0xC000;

	/** 0 = nothing selected; subclasses set their own states */
	protected int selectionState;

	private final int minPinLength;
	private final boolean format2Pin;

	/** @param format2Pin if true, the PIN is sent as ISO 9564 format-2 block, else as ASCII */
	protected CardBaseImpl(CardChannel channel, int minPinLength, boolean format2Pin) throws CardStatusException, CardException {
		super(channel);
		this.minPinLength = minPinLength;
		this.format2Pin = format2Pin;
	}

	/** Verifies the signature PIN. */
	@Override
	public void verifySignaturePin(byte[] pin) throws CardStatusException, CardException {
		// Both length checks run before anything is sent, so a PIN of the wrong length never
		// reaches the card and never costs a retry.
		if (pin.length < getMinPinLength())
			throw new CardException(1034, ErrorMessages.getMessage(13000015) + ": " + getMinPinLength());
		if (pin.length > getMaxPinLength())
			throw new CardException(1035, ErrorMessages.getMessage(13000016) + ": " + getMaxPinLength());
		// The VERIFY below names PIN 0x81 of the application, so the application is selected
		// first.
		selectApplication();
		// P2 carries the PIN reference; the response goes whole to checkPinStatus, which reads the
		// status word itself.
		checkPinStatus(transceive(new CommandAPDU(0, 0x20, 0, PIN_REF, format2Pin ? buildPinBlock(pin) : pin).getBytes()));
	}

	public void verifyPinEntry(PinEntry pinEntry) throws CardStatusException, CardException {
		selectApplication();
		// Same VERIFY header as verifySignaturePin. The encoding is 2 for a format-2 block and 1
		// for ASCII, and 12 matches getMaxPinLength.
		checkPinStatus(processBlockWithMode(new byte[] {0, 0x20, 0, (byte) PIN_REF}, minPinLength, (byte) (format2Pin ? 2 : 1), 0, 12, pinEntry));
	}

	/**
	 * The response must hold at least the two status bytes; the data before them is ignored.
	 */
	private static void checkPinStatus(byte[] rsp) throws CardStatusException, CardException {
		int sw1 = rsp[rsp.length - 2] & 0xFF, sw2 = rsp[rsp.length - 1] & 0xFF;
		if (0x90 == sw1 && 0 == sw2) return;
		// For 63Cx the low nibble of SW2 is the number of retries left, passed on as the third
		// argument. For example, 63C2 gives 2.
		if (0x63 == sw1)
			throw new CardException(603, ErrorMessages.formatMessage(13000017, "" + (sw2 & 0x0F)), sw2 & 0x0F);
		if (0x69 == sw1 && 0x83 == sw2) throw new CardException(603, ErrorMessages.getMessage(12000006));
		if (0x69 == sw1 && 0x84 == sw2) throw new CardException(611, "Signatur-PIN: " + ErrorMessages.getMessage(12000012));
		if (0x6A == sw1 && 0x80 == sw2) throw new CardException(603, ErrorMessages.getMessage(13000012));
		// Any status not matched above, including other 63xx-free errors, ends here with the raw
		// status word as error code.
		throw new CardStatusException(sw1, sw2, ErrorMessages.getMessage(13000012));
	}

	/** Leaving the application ends its PIN status. */
	public void resetPinState() throws CardStatusException, CardException {
		// Selecting the MF leaves the application and so drops its PIN status. State 0 makes the
		// next selectApplication start from nothing.
		selectMasterFile();
		selectionState = 0;
	}

	/** @param pin the PIN, or null if it has been verified already */
	@Override
	public byte[] signHash(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, byte[] pin) throws CardStatusException, CardException {
		// Null means the PIN was verified earlier. signHashWithPin relies on this to avoid a
		// second VERIFY.
		if (null != pin) verifySignaturePin(pin);
		selectApplication();
		// The first byte of the key ID, read unsigned, is the key reference. A missing key, a null
		// ID or an empty ID falls back to the signature key 0x84.
		int keyRef = null != key && null != key.getKeyId() && key.getKeyId().length > 0 ? key.getKeyId()[0] & 0xFF : SIGNATURE_KEY;
		// ECC keys sign the bare hash. RSA keys sign the hash wrapped in a DigestInfo.
		return signDigest(isEcc ? hash : digestInfo(selectHashAlgorithm(hash, secAttr), hash), secAttr, keyRef, isEcc);
	}

	@Override
	public byte[] signHashWithPin(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, PinEntry pin) throws CardStatusException, CardException {
		// Passing null on to signHash keeps it from verifying the PIN a second time.
		if (null != pin) verifyPinEntry(pin);
		return signHash(secAttr, hash, key, isEcc, null);
	}

	/** forHbci is ignored. */
	public byte[] signHashWithPinAndFlag(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, boolean forHbci, PinEntry pin) throws CardStatusException, CardException {
		return signHashWithPin(secAttr, hash, key, isEcc, pin);
	}

	/** MSE SET DST with the key, then PSO COMPUTE DIGITAL SIGNATURE over the input. */
	protected byte[] signDigest(byte[] input, byte[] secAttr, int keyRef, boolean isEcc) throws CardStatusException, CardException {
		// MSE SET with control reference template tag 84, length 1 and the key reference. With ne
		// 0 the APDU has no Le field.
		command(0x22, 0x41, 0xB6, new byte[] {(byte) 0x84, 1, (byte) keyRef}, 0, 13000022);
		// Up to 256 signature bytes are expected; a longer signature would need a larger ne.
		return command(0x2A, 0x9E, 0x9A, input, 256, 13000022);
	}

	/** Sends the command and returns the data of a 9000 response.
	 * @throws CardStatusException with the text of errorCode for other status words */
	private byte[] command(int ins, int p1, int p2, byte[] data, int ne, int errorCode) throws CardStatusException, CardException {
		// An ne of 0 builds a case-3 APDU without Le, because CommandAPDU would reject ne 0 in the
		// other constructor's meaning.
		byte[] rsp = transceive(0 == ne ? new CommandAPDU(0, ins, p1, p2, data).getBytes() : new CommandAPDU(0, ins, p1, p2, data, ne).getBytes());
		if (rsp[rsp.length - 2] != (byte) 0x90 || rsp[rsp.length - 1] != 0)
			throw new CardStatusException(rsp[rsp.length - 2], rsp[rsp.length - 1], ErrorMessages.getMessage(errorCode));
		return Arrays.copyOf(rsp, rsp.length - 2);
	}

	/** @param alg 6 SHA-1, 3 SHA-256, 4 SHA-384, 5 SHA-512, 1 RIPEMD-160
	 * @return the DER encoded DigestInfo (RFC 8017) of the hash */
	static byte[] digestInfo(int alg, byte[] hash) {
		String prefix;
		switch (alg) {
			// Each prefix already contains the length of the hash, so hash must have the length of
			// the chosen algorithm.
			case 6: prefix = "3021300906052b0e03021a05000414"; break;
			case 3: prefix = "3031300d060960864801650304020105000420"; break;
			case 4: prefix = "3041300d060960864801650304020205000430"; break;
			case 5: prefix = "3051300d060960864801650304020305000440"; break;
			case 1: prefix = "3021300906052b2403020105000414"; break;
			default: throw new IllegalArgumentException("Unknown hash algorithm " + alg);
		}
		return ByteArrayUtil.concat(java.util.HexFormat.of().parseHex(prefix), hash);
	}

	/** The authentication signature: MSE SET AT with the authentication key, then INTERNAL AUTHENTICATE. */
	@Override
	public byte[] decryptData(byte[] data) throws CardStatusException, CardException {
		selectApplication();
		command(0x22, 0x41, 0xA4, new byte[] {(byte) 0x84, 1, (byte) AUTHENTICATION_KEY}, 0, 13000022);
		return command(0x88, 0, 0, data, 256, 13000022);
	}

	protected void prepareDecryption() throws CardStatusException, CardException {
		selectApplication();
	}

	/** MSE SET CT with the key, then PSO DECIPHER of the cryptogram. */
	protected byte[] decrypt(byte[] cryptogram, int keyRef) throws CardStatusException, CardException {
		command(0x22, 0x41, 0xB8, new byte[] {(byte) 0x84, 1, (byte) keyRef}, 0, 13000022);
		// The leading zero byte is the padding-indicator byte that PSO DECIPHER expects before the
		// cryptogram.
		return command(0x2A, 0x80, 0x86, ByteArrayUtil.concat(new byte[1], cryptogram), 256, 13000022);
	}

	@Override
	public byte[] hashData(byte[] cryptogram) throws CardStatusException, CardException {
		// prepareDecryption is the overridable step before MSE SET CT; here it only selects the
		// application.
		prepareDecryption();
		return decrypt(cryptogram, DECIPHER_KEY);
	}

	@Override
	public byte[] readCertificate() throws CardStatusException, CardException {
		selectApplication();
		return readFileBytes(CERTIFICATE_EF);
	}

	@Override
	public byte[] readPublicKey() throws CardStatusException, CardException {
		// The caller gets the whole certificate from EF C000, not a bare key.
		return readCertificate();
	}

	/** @return the minimum PIN length */
	@Override
	public int getMinPinLength() { return minPinLength; }

	/** @return the maximum PIN length */
	@Override
	public int getMaxPinLength() { return 12; }

	@Override
	public boolean isAvailable() { return true; }
}
