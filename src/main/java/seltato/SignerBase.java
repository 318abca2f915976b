/*
 * Defines the base for card signers. Signing, PIN checks, decryption, hashing and key or
 * certificate reading are abstract, while file selection, record and data reads, APDU transmission
 * and card details go straight to the CardChannel given at construction. On top of the channel it
 * adds a PKCS#15 application select with a status-word check, helpers that pack decimal PIN digits
 * into nibbles and an 8-byte PIN block, and a mapping from hash length to an algorithm code.
 * hasOpenSession, getCardLabel and closeSession tolerate a null channel; the other channel calls
 * need one.
 */
package seltato;

/** Base class for card access; the card I/O is delegated to a {@link CardChannel}. */
public abstract class SignerBase {

	/**
	 * Fixed at construction; every card operation of this class goes through it.
	 */
	private CardChannel channel;

	protected SignerBase(CardChannel channel) { this.channel = channel; }

	protected void sendApdu(ApduCommand command) {
		channel.send(command);
	}

	public abstract void verifySignaturePin(byte[] pin) throws CardStatusException, CardException;

	public abstract byte[] decryptData(byte[] content) throws CardStatusException, CardException;
	
	public abstract byte[] signHash(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, byte[] pin)
	throws CardStatusException, CardException;
	
	public abstract byte[] signHashWithPin(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, PinEntry pin)
	throws CardStatusException, CardException;

	public abstract byte[] hashData(byte[] cryptogram) throws CardStatusException, CardException;

	public abstract byte[] readCertificate() throws CardStatusException, CardException;
	
	public abstract byte[] readPublicKey() throws CardStatusException, CardException;
	
	/** @return the certificate chain; null by default */
	public byte[][] getCertificateChain() throws CardStatusException, CardException {
		return null;
	}	

	/**
	 * SHA256 unless a subclass overrides it.
	 */
	public String getDigestName() { return "SHA256"; }
	
	public abstract boolean isAvailable();

	/** Packs the decimal digits as nibbles into the target, starting at targetOff.
	 * @throws CardException if a byte is not a decimal digit */
	protected void packDigits(byte[] target, int targetOff, byte[] digits) throws CardException {
		// Each byte is taken as an ASCII digit: '7' gives 7, while 'A' gives 17 and '/' gives -1,
		// and both of those are rejected.
		int decimal; int len = digits.length;
		for(int i = 0; i < len; i++) {
			decimal = digits[i] - '0';
			// Digits before the bad one are already written to target when the exception is
			// thrown.
			if (decimal < 0 || decimal > 9)
				throw new CardException(603, getErrorText(13000064));
			// Even positions fill the high nibble and odd positions the low nibble, each clearing
			// only its own half. "1234" at targetOff 1 gives 0x12, 0x34, and an odd count such as
			// "123" leaves the low nibble of the last byte as it was.
			if (i % 2 == 0) {
				target[targetOff + i /2] &= 0x0F;
				target[targetOff + i /2] |= decimal << 4; }
			else {
				target[targetOff + i /2] &= 0xF0;
				target[targetOff + i /2] |= decimal; }
		}
	}
	
	public byte[] readRecord(int recordNumber) throws CardStatusException, CardException {
		// Reads with the block size from getBlockSize, which is 8 unless a subclass overrides it.
		return this.channel.readRecord(recordNumber, getBlockSize());
	}

	protected byte[] readRecord(int fid, int offset) throws CardStatusException, CardException {
		// This overload selects the file by id first and then reads its data from the offset,
		// unlike the record-number overload, which reads directly through the channel.
		selectFile(fid, (byte) 2, (byte) 0x0c, false);
		return channel.readData(offset, 0);
	}

	public int getBlockSize() { return 8; }
	
	protected byte[] transceive(byte[] apdu) throws CardException{
		return channel.transmit(apdu);
	}

	public boolean hasOpenSession() throws CardException {
		// A missing channel means no open session rather than an exception.
		return null == channel ? false : channel.isSessionOpen();
	}
	
	protected byte[] processBlock(byte[] header, int minLen, int maxLen, PinEntry pin) 
	throws CardException {
		// Fixes encoding 1 and offset 0 for the common case.
		return processBlockWithMode(header, minLen, (byte) 1, 0, maxLen, pin);
	}
	
	protected byte[] processBlockWithMode(byte[] header, int minLen, byte encoding, int offset, int maxLen, PinEntry pin) 
	throws CardException {
	return channel.processBlock(header, minLen, encoding, offset, maxLen, pin);
	}

	protected final byte[] sendData(byte[] headerAndData) throws CardStatusException, CardException {
		// Sends with no expected length and hasData false.
		return sendDataWithLength(headerAndData, 0, false);
	}
	
	protected final byte[] sendDataWithLength(byte[] headerAndData, int ne, boolean hasData) throws CardStatusException, CardException {
		return channel.transmitWithLength(headerAndData, ne, hasData);
	}
	
	protected static byte[] packCommand(byte[] commandBase) throws CardException {
		return CardChannel.packCommand(commandBase);
	}

	protected final byte[] selectFile(int fid, byte p1, byte p2, boolean nullIfMissing) throws CardStatusException, CardException {
		return selectFileWithFlags(fid, p1, p2, false, nullIfMissing);
	}
	
	protected final byte[] selectFileWithFlags(int fid, byte p1, byte p2, boolean isDf, boolean nullIfMissing) throws CardStatusException, CardException {
		return channel.selectFile(fid, p1, p2, isDf, nullIfMissing);
	}
	
	/** Selects the master file 0x3F00. */
	protected void selectMasterFile() throws CardStatusException, CardException {
		selectFile(0x3f00, (byte) 0, (byte) 0x0c, false);
	}
	
	protected void selectApplication() throws CardStatusException, CardException {
		// SELECT by AID of the PKCS#15 application
		byte selectPkcs15[] = new byte[] { 0, (byte)0xa4, (byte)0x04, (byte)0x0c, (byte)0x0c,
				(byte)0xa0, 0, 0, 0, 0x63, 0x50, 0x4b, 0x43, 0x53, 0x2d, 0x31, 0x35};
		// The response ends with the two status bytes SW1 and SW2, which are checked below.
		byte[] tmpData = transceive(selectPkcs15);
		// Accepted when the status is 90 00 or SW1 is 0x61; any other status, e.g. 6A 82, throws a
		// CardStatusException carrying both bytes.
		if ((tmpData[tmpData.length -2] != (byte) 0x90 || tmpData[tmpData.length -1] != 0) &&
				tmpData[tmpData.length-2] != 0x61) // 0x61: successful, more data available
			throw new CardStatusException(tmpData[tmpData.length -2], tmpData[tmpData.length -1], getErrorText(13000046));
		}
	
	protected byte[] readFileBytes(int fid) throws CardException, CardStatusException {
		return channel.readFile(fid);
	}

	public final byte[] readRecords(int first, int last, boolean stopAtEnd)
	throws CardStatusException, CardException {
		return channel.readRecords(first, last, stopAtEnd);
	}

	protected final byte[] readRecordsSecure(int first, int last, boolean stopAtEnd) throws CardStatusException, CardException {
		return channel.readRecordsSecure(first, last, stopAtEnd);
	}

	public final byte[] readData(int offset, int maxLen) throws CardStatusException, CardException{
		return channel.readData(offset, maxLen);
	}
	
	protected final byte[] readDataSecure(int offset, int maxLen) throws CardStatusException, CardException {
		return channel.readDataSecure(offset, maxLen);
	}

	public String getSerialNumber() { return channel.getSerialNumber(); }
	public String getCardVersion() throws CardException { return channel.getCardVersion(); }
	public String getCardName() { return channel.getCardName(); }
	public String getCardLabel() { return null == channel ? null : channel.getCardLabel(); }

	public abstract String getReaderName();

	public void closeSession() throws CardException
	{ if (null != channel) channel.close(); }
	public abstract int getMinPinLength();

	public abstract int getMaxPinLength();

	public boolean isSecureChannelOpen() {
		// A missing card status counts as no secure channel.
		CardStatus cS = getCardStatus();
		return null == cS ? false : cS.isSecureChannelOpen();
	}

	public CardStatus getCardStatus() { return channel.getCardStatus(); }
		
	/** Builds an 8 byte block: 0x20 ORed with the digit count, followed by the packed digits, padded with 0xFF. */
	protected byte[] buildPinBlock(byte[] digits) throws CardException {
		// With seven bytes after the header, the block holds at most 14 digits.
		byte returnValue[] = new byte[8];
		// The header is 0x20 ORed with the digit count, e.g. 4 digits give 0x24.
		returnValue[0] = (byte)(0x020 | digits.length);
		for(int i = 1; i < 8; i++) returnValue[i] = (byte)0x0FF;
		// Packing runs after the 0xFF fill because packDigits clears only the nibbles it writes.
		// "1234" yields 24 12 34 FF FF FF FF FF, and "12345" yields 25 12 34 5F FF FF FF FF.
		packDigits(returnValue, 1, digits);
		return returnValue;
	}	
	
	public byte[] getAtr() { return channel.getAtr(); }
	
	public static String getErrorText(int code)
	{ return ErrorMessages.getText(code); }

	public static String formatErrorMessage(int code, String arg)
	{ return ErrorMessages.format(code, arg); }

	/** Determines the hash type from the hash length.
	 * @throws CardException for unsupported hash lengths */
	protected int selectHashAlgorithm(byte[] hash, byte[] secAttr)
	throws CardException {
		// The hash length decides the code: 32 bytes give 3, 48 give 4 and 64 give 5, while any
		// length other than these and 20 throws.
		int result = 0;
		switch (hash.length) {
			case 20:
				// A 20-byte hash gives 6 when the digest algorithm in secAttr verifies as SHA-1,
				// else 1.
				try {
					AlgorithmId aId = new AlgorithmId(AlgorithmId.SHA1);
					SecurityUtil.verifyDigestAlgorithm(secAttr, aId);
					result = 6;
				} catch (Exception thrownAsDiscussed) {
					result = 1; }
				break;
			case 32: result = 3; break;
			case 48: result = 4; break;
			case 64: result = 5; break;

			default: throw new CardException("Unsupported hash length " + hash.length);
		}
		return result;
	}

}
