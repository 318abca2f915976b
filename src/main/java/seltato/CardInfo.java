package seltato;

/** PIN handling and signature capacity of a signature card. */
public interface CardInfo
{
	int getRemainingSignatures();

	void verifyPinEntry(PinEntry pinEntry) throws CardStatusException, CardException;

	void resetPinState() throws CardStatusException, CardException;

	/**
	 * In CardBaseImpl a null pinEntry signs without verifying, and forHbci is ignored.
	 */
	byte[] signHashWithPinAndFlag(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, boolean forHbci, PinEntry pinEntry)
	throws CardStatusException, CardException;
}
