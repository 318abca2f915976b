/*
 * Declares one card capability: reading the encryption certificate.
 */
package seltato;

public interface SecureSignable
{
	byte[] readEncryptionCertificate() throws CardStatusException, CardException;
}
