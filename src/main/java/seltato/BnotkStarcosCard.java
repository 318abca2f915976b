package seltato;

/**
 * A BNotK Starcos 3.5 card with unlimited signature capacity.
 */
public class BnotkStarcosCard extends CardBaseImpl implements CardInfo {

	/**
	 * The imageID of a Starcos 3.5 card with signature capacity for only 100 documents.
	 */
	private final static byte[] LIMITED_IMAGE_ID = new byte[] { 2, 0, 0, 9 };
	
	/**
	 * The imageID of a Starcos 3.5 card with unlimited signature capacity.
	 */
	private final static byte[] UNLIMITED_IMAGE_ID = new byte[] { 2, 0, 0, 8 };
	
	/**
	 * Detects the variant of a BNotK Starcos 3.5 card and returns it.
	 * @param cardHandle the channel to the card
	 * @return the card, either a {@link LimitedStarcosCard} or a {@link BnotkStarcosCard}
	 * @throws CardStatusException if the card replied with an SW
	 * @throws CardException if the image ID cannot be read or is unknown
	 */
	public static BnotkStarcosCard detect(CardChannel cardHandle) throws CardStatusException, CardException {
		// Determine which Starcos variant has been inserted.
		byte[] imageID;
		// Any failure while reading the image ID, including a runtime error, becomes a
		// CardException that carries only the message and not the cause.
		try {
			imageID = cardHandle.readImageId();
		} catch (Exception e) {
			// Could not read image ID.
			throw new CardException("Could not get BNotK Starcos 3.5 image ID: " + e.getMessage());
		}
		// Only these two image IDs are accepted. The limited variant gets the subclass that counts
		// signatures per PIN verification.
		final String desc;
		final BnotkStarcosCard result;
		if (ByteArrayUtil.areEqual(imageID, LIMITED_IMAGE_ID)) {
			desc = "100";
			result = new LimitedStarcosCard(cardHandle);
		} else if (ByteArrayUtil.areEqual(imageID, UNLIMITED_IMAGE_ID)) {
			desc = "unlimited";
			result = new BnotkStarcosCard(cardHandle);
		} else {
			// An unknown image ID fails detection instead of falling back to one of the two
			// variants.
			throw new CardException("Starcos 3.5 card with unknown imageID: " + HexUtils.encode(imageID));
		}
		Logger.logInfo("Detected BNotK Starcos 3.5 card " + desc);
		return result;
	}
	
	/**
	 * Constructor.
	 * @param cardHandle the channel to the card
	 */
	protected BnotkStarcosCard(CardChannel cardHandle) throws CardStatusException, CardException {
		super(cardHandle, 6, true);
	}
	
	/**
	 * Selects the ESIGN application unless it has already been selected.
	 */
	@Override
	protected void selectApplication() throws CardStatusException, CardException {
		// selectionState 2 marks the ESIGN application as selected, so repeated calls send no
		// APDU. This class sets it only after a 90 00 reply.
		if (selectionState != 2) {
			// The master file is selected first, so the AID selection always starts from the root.
			selectMasterFile();

			// Select the ESIGN application by its AID.
			byte[] selectSiGG = new byte[] {
					(byte) 0x00,	// CLA
					(byte) 0xA4,	// INS
					(byte) 0x04,	// P1
					(byte) 0x0C,	// P2
					(byte) 0x0A,	// Lc
					// data
					(byte) 0xA0, (byte) 0, (byte) 0, (byte) 0x01, (byte) 0x67,
					(byte) 0x45, (byte) 0x53, (byte) 0x49, (byte) 0x47, (byte) 0x4E
					// (empty Le)
			};
			byte[] result = transceive(selectSiGG);
			// Any status word other than 90 00 fails, and selectionState stays unchanged so the
			// next call retries the whole selection.
			if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != 0) {
				throw new CardStatusException(result[result.length - 2], result[result.length - 1], ErrorMessages.getMessage(13000044));
			}
			
			selectionState = 2;
		}
	}

	@Override
	public byte[] hashData(byte[] data) throws CardStatusException, CardException {
		// Decryption is prepared before the data is sent with key reference 0x82.
		prepareDecryption();
		return decrypt(data, 0x82);
	}

	@Override
	public String getReaderName() {
		return "BNotK 3.5 multi";
	}

	@Override
	public String getCardLabel() {
		try {
			// A missing certificate and any failure while reading or parsing it both give a null
			// label. Failures are only logged.
			final byte[] finalQesCert = readCertificate();
			if (null == finalQesCert) {
				return null;
			}
			// Returns the serial number of the signature certificate
			final CertificateHolder holder = new CertificateHolder(finalQesCert);
			return holder.getSerialNumber().toString();
		} catch (Exception e) {
			Logger.logThrowable(e);
			Logger.logWarning("Could not read the serial number from the BNotK 3.5 multi signature certificate: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The unlimited variant never reports a signature limit.
	 */
	@Override
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}
	
}
