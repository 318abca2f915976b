package seltato;

public interface TokenHolder
{
	boolean isSignaturePinValid() throws CardException2, CardException;
}
