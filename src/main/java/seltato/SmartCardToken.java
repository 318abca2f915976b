package seltato;

public interface SmartCardToken
{
	void authenticate(byte[] pin) throws CardException2, CardException;

	boolean verifyPin(PinEntry pin) throws CardException2, CardException;

	boolean isReady();

    String getLabel();

	int getSlotCount();

	int getFlags();
}
