package seltato;

/**
 * A problem found while verifying a signature.
 */
public class VerificationError {
	private final String message;

	public VerificationError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
