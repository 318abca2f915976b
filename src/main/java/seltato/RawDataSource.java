/*
 * Declares one operation, reading raw certificate bytes, which may throw card errors.
 */
package seltato;

public interface RawDataSource
{
	byte[] readCertificate() throws CardStatusException, CardException;
}
