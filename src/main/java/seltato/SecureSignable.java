package seltato;

public interface SecureSignable
{
	byte[] readEncryptionCertificate() throws CardException2, CardException;
}
