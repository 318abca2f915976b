package seltato;

import java.beans.PropertyVetoException;

/** Informed when a sign unit wants to access its card. */
public interface SignatureListener extends SignatureCallback
{
	/** @param unit the unit that wants to access the smart card
	 * @param signer the card access of the unit
	 * @param slot the card slot
	 * @throws PropertyVetoException to refuse the access */
	void onSignatureRequest(SignUnit unit, SignerBase signer, CardSlot slot) throws PropertyVetoException;
}
