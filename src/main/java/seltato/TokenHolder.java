/*
 * Declares a single check, whether the signature PIN is valid, which may fail with card errors.
 */
package seltato;

public interface TokenHolder
{
	boolean isSignaturePinValid() throws CardStatusException, CardException;
}
