package seltato;

/**
 * Thrown when a certificate cannot be validated.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, so any detail must be put into the text.
	 */
	public ValidationException(String message) {
		super(message);
	}
}
