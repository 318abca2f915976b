/*
 * Declares token operations: PIN authentication and verification, readiness, label, slot count and
 * flags.
 */
package seltato;

public interface SmartCardToken
{
	void authenticate(byte[] pin) throws CardStatusException, CardException;

	boolean verifyPin(PinEntry pin) throws CardStatusException, CardException;

	boolean isReady();

    String getLabel();

	int getSlotCount();

	int getFlags();
}
