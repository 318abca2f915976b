package seltato;

/**
 * A BNotK Starcos 3.5 card that allows at most 99 signatures per PIN verification.
 */
public class LimitedStarcosCard extends BnotkStarcosCard {
	
	/** Ensure that we do not make any signature if no PIN has been verified. */
	private int usedSignatures = 99;
	
	protected LimitedStarcosCard(CardChannel cardHandle) throws CardStatusException, CardException {
		super(cardHandle);
	}

	@Override
	public String getReaderName() {
		return "BNotK 3.5 100";
	}

	@Override
	public void verifySignaturePin(byte[] pin) throws CardStatusException, CardException {
		super.verifySignaturePin(pin);
		// The counter is reset only after the superclass verification returns without an
		// exception.
		usedSignatures = 0;
	}

	@Override
	public void verifyPinEntry(PinEntry pinEntry) throws CardStatusException, CardException {
		super.verifyPinEntry(pinEntry);
		usedSignatures = 0;
	}

	@Override
	public void resetPinState() throws CardStatusException, CardException {
		// The counter is locked before the superclass reset, so it stays locked even if that reset
		// throws.
		usedSignatures = 99;
		super.resetPinState();
	}

	@Override
	protected byte[] signDigest(byte[] asn1DerHash, byte[] secAttr, int keyRef, boolean isECC) throws CardStatusException, CardException {
		// After a PIN verification this allows 99 signatures. The 100th call is rejected before
		// any card access.
		if (usedSignatures >= 99) {
			throw new CardException(ErrorMessages.formatMessage(12000014, "99"));
		}
		// The counter is incremented before signing, so a signature that fails on the card still
		// uses up one of the 99.
		usedSignatures++;
		return super.signDigest(asn1DerHash, secAttr, keyRef, isECC);
	}

	@Override
	public int getRemainingSignatures() {
		return 99 - usedSignatures;
	}
	
}
