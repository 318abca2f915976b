package seltato;

import java.beans.PropertyVetoException;
import java.sql.Connection;

/** Informed when a card has been opened for signature operations. */
public interface PreparationListener extends SignatureCallback
{
	/** @throws PropertyVetoException to refuse the card */
	void onPrepared(SignerBase signer, CardSlot slot, Connection dbCon) throws PropertyVetoException, CardException;
}
