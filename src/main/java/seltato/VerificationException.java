package seltato;

/**
 * Thrown when a signature cannot be verified.
 */
public class VerificationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, so any detail must be put into the text.
	 */
	public VerificationException(String message) {
		super(message);
	}
}
