package seltato;

/** A card that can keep the PIN verified for a session: with verifyCache, the PIN is verified only once
 * until {@link #resetPinState()}. */
public abstract class CardBaseWithSession extends CardBaseImpl
{
	private final boolean verifyCache;
	private boolean pinVerified;

	protected CardBaseWithSession(CardChannel channel, boolean verifyCache) throws CardStatusException, CardException {
		// Cards with a session use a minimum PIN length of 6 and format-2 PIN blocks.
		super(channel, 6, true);
		this.verifyCache = verifyCache;
	}

	@Override
	public void verifySignaturePin(byte[] pin) throws CardStatusException, CardException {
		// The flag is set only after a VERIFY that returned normally, so a failed or refused PIN
		// is tried again next time.
		if (verifyCache && pinVerified) return;
		super.verifySignaturePin(pin);
		pinVerified = true;
	}

	@Override
	public void verifyPinEntry(PinEntry pinEntry) throws CardStatusException, CardException {
		if (verifyCache && pinVerified) return;
		super.verifyPinEntry(pinEntry);
		pinVerified = true;
	}

	@Override
	public void resetPinState() throws CardStatusException, CardException {
		// The flag is cleared before leaving the application, so a failing MF select still forces
		// a new VERIFY.
		pinVerified = false;
		super.resetPinState();
	}
}
