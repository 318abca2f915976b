package seltato;

/**
 * Exception raised by a cryptographic operation.
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
