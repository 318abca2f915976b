package seltato;

import java.beans.PropertyVetoException;

/** Receives the result of a signature. */
public interface ResultCallback
{
	/**
	 * Throwing PropertyVetoException lets the receiver refuse the result.
	 */
	void acceptResult(byte[] signature, byte[] sHash, byte[] softKeyEncryptedSmallContent) throws PropertyVetoException;
}
