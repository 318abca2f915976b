package seltato;

public interface RawDataSource
{
	byte[] getRawData() throws CardException2, CardException;
}
