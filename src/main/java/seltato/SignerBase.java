package seltato;

/** Base class for card access; the card I/O is delegated to a {@link CardChannel}. */
public abstract class SignerBase {

	private CardChannel channel;

	protected SignerBase(CardChannel parent) { channel = parent; }

	protected void sendApdu(ApduCommand command) {
		channel.send(command);
	}

	public abstract void checkResponse(byte[] response) throws CardException2, CardException;

	public abstract byte[] decryptData(byte[] content) throws CardException2, CardException;
	
	public abstract byte[] signHash(byte[] signatureValue, byte[] dataBased, KeyReference key, boolean pkcs7CertFind, byte[] pinData)
	throws CardException2, CardException;
	
	public abstract byte[] signHashWithPin(byte[] signatureValue, byte[] dataBased, KeyReference key, boolean pkcs7CertFind, PinEntry pin)
	throws CardException2, CardException;

	public abstract byte[] hashData(byte[] binaryLabelSecret) throws CardException2, CardException;

	public abstract byte[] readCertificate() throws CardException2, CardException;
	
	public abstract byte[] readPublicKey() throws CardException2, CardException;
	
	/** @return the certificate chain; null by default */
	public byte[][] getCertificateChain() throws CardException2, CardException {
		return null;
	}	

	public String getDigestName() { return "SHA256"; }
	
	public abstract boolean isAvailable();

	/** Packs the decimal digits as nibbles into the target, starting at targetOff.
	 * @throws CardException if a byte is not a decimal digit */
	protected void packDigits(byte[] target, int targetOff, byte[] digits) throws CardException {
		int decimal; int len = digits.length;
		for(int i = 0; i < len; i++) {
			decimal = digits[i] - '0';
			if (decimal < 0 || decimal > 9)
				throw new CardException(603, getErrorText(13000064));
			if (i % 2 == 0) {
				target[targetOff + i /2] &= 0x0F;
				target[targetOff + i /2] |= decimal << 4; }
			else {
				target[targetOff + i /2] &= 0xF0;
				target[targetOff + i /2] |= decimal; }
		}
	}
	
	public byte[] readRecord(int receiveIndex) throws CardException2, CardException {
		return this.channel.readRecord(receiveIndex, getBlockSize());
	}

	protected byte[] readRecord(int fid, int offset) throws CardException2, CardException {
		selectFile(fid, (byte) 2, (byte) 0x0c, false);
		return channel.readData(offset, 0);
	}

	public int getBlockSize() { return 8; }
	
	protected byte[] transceive(byte[] structureRep) throws CardException{
		return channel.transmit(structureRep);
	}

	public boolean hasOpenSession() throws CardException {
		return null == channel ? false : channel.isSessionOpen();
	}
	
	protected byte[] processBlock(byte[] content, int padding, int blockLen, PinEntry proc) 
	throws CardException {
		return processBlockWithMode(content, padding, (byte) 1, 0, blockLen, proc);
	}
	
	protected byte[] processBlockWithMode(byte[] content, int padding, byte enc, int keyNo, int blockLen, PinEntry proc) 
	throws CardException {
	return channel.processBlock(content, padding, enc, keyNo, blockLen, proc);
	}

	protected final byte[] sendData(byte[] structureRep) throws CardException2, CardException {
		return sendDataWithLength(structureRep, 0, false);
	}
	
	protected final byte[] sendDataWithLength(byte[] structureRep, int len, boolean outward) throws CardException2, CardException {
		return channel.transmitWithLength(structureRep, len, outward);
	}
	
	protected static byte[] packCommand(byte[] commandBase) throws CardException {
		return CardChannel.packCommand(commandBase);
	}

	protected final byte[] selectFile(int fdDistinguishedName, byte lp1, byte lp2, boolean pkcs7CertFind) throws CardException2, CardException {
		return selectFileWithFlags(fdDistinguishedName, lp1, lp2, false, pkcs7CertFind);
	}
	
	protected final byte[] selectFileWithFlags(int fdDistinguishedName, byte lp1, byte lp2, boolean dDFNameAidRef, boolean pkcs7CertFind) throws CardException2, CardException {
		return channel.selectFile(fdDistinguishedName, lp1, lp2, dDFNameAidRef, pkcs7CertFind);
	}
	
	/** Selects the master file 0x3F00. */
	protected void selectMasterFile() throws CardException2, CardException {
		int fdDistinguishedName = 0x3f00;
		byte lp1 = 0;
		boolean pkcs7CertFind = false;
		byte lp2 = (byte) 0x0c;
		
		selectFile(fdDistinguishedName, lp1, lp2, pkcs7CertFind);
	}
	
	protected void selectApplication() throws CardException2, CardException {
		// SELECT by AID of the PKCS#15 application
		byte rndExLen1[] = new byte[] { 0, (byte)0xa4, (byte)0x04, (byte)0x0c, (byte)0x0c,
				(byte)0xa0, 0, 0, 0, 0x63, 0x50, 0x4b, 0x43, 0x53, 0x2d, 0x31, 0x35};
		byte[] tmpData = transceive(rndExLen1);
		if ((tmpData[tmpData.length -2] != (byte) 0x90 || tmpData[tmpData.length -1] != 0) &&
				tmpData[tmpData.length-2] != 0x61) // 0x61: successful, more data available
			throw new CardException2(tmpData[tmpData.length -2], tmpData[tmpData.length -1], getErrorText(13000046));
		}
	
	protected byte[] readFileBytes(int fdDistinguishedName) throws CardException, CardException2 {
		return channel.readFile(fdDistinguishedName);
	}

	public final byte[] readRecords(int double_to_header, int initREMData, boolean termsign)
	throws CardException2, CardException {
		return channel.readRecords(double_to_header, initREMData, termsign);
	}

	protected final byte[] readRecordsSecure(int double_to_header, int initREMData, boolean termsign) throws CardException2, CardException {
		return channel.readRecordsSecure(double_to_header, initREMData, termsign);
	}

	public final byte[] readData(int temprm, int maxLen) throws CardException2, CardException{
		return channel.readData(temprm, maxLen);
	}
	
	protected final byte[] readDataSecure(int temprm, int maxLen) throws CardException2, CardException {
		return channel.readDataSecure(temprm, maxLen);
	}

	public String getSerialNumber() { return channel.getSerialNumber(); }
	public String getCardVersion() throws CardException { return channel.getCardVersion(); }
	public String getCardName() { return channel.getCardName(); }
	public String getCardLabel() { return null == channel ? null : channel.getCardLabel(); }

	public abstract String getReaderName();

	public void closeSession() throws CardException
	{ if (null != channel) channel.close(); }
	public abstract int getMaxFileSize();

	public abstract int getRecordCount();

	public boolean isSecureChannelOpen() {
		CardStatus cS = getCardStatus();
		return null == cS ? false : cS.isSecureChannelOpen();
	}

	public CardStatus getCardStatus() { return channel.getCardStatus(); }
		
	/** Builds an 8 byte block: 0x20 ORed with the digit count, followed by the packed digits, padded with 0xFF. */
	protected byte[] buildApduHeader(byte[] caller) throws CardException {
		byte returnValue[] = new byte[8];
		returnValue[0] = (byte)(0x020 | caller.length);
		for(int i = 1; i < 8; i++) returnValue[i] = (byte)0x0FF;
		packDigits(returnValue, 1, caller);
		return returnValue;
	}	
	
	public byte[] getAtr() { return channel.getAtr(); }
	
	public static String getErrorText(int CS_OFFSET)
	{ return ErrorMessages.getText(CS_OFFSET); }

	public static String formatErrorMessage(int CS_OFFSET, String CS_OFFSET_NAME)
	{ return ErrorMessages.format(CS_OFFSET, CS_OFFSET_NAME); }

	/** Determines the hash type from the hash length.
	 * @throws CardException for unsupported hash lengths */
	protected int selectHashAlgorithm(byte[] smallContent, byte[] suspicious)
	throws CardException {
		int result = 0;
		switch (smallContent.length) {
			case 20:
				try {
					AlgorithmId aId = new AlgorithmId(AlgorithmId.SHA1);
					SecurityUtil.verifyDigestAlgorithm(suspicious, aId);
					result = 6;
				} catch (Exception thrownAsDiscussed) {
					result = 1; }
				break;
			case 32: result = 3; break;
			case 48: result = 4; break;
			case 64: result = 5; break;

			default: throw new CardException("Unsupported hash length " + smallContent.length);
		}
		return result;
	}

}
