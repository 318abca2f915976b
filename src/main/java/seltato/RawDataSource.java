package seltato;

public interface RawDataSource
{
	byte[] readCertificate() throws CardException2, CardException;
}
