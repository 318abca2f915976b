package seltato;

/** Error of a card or key access, with an error code and the retry counter the card reported. */
public class CardException extends Exception
{
	private final int errorCode;
	private final int retries;

	public CardException(String msg) { this(0, msg, -1); }

	public CardException(int code, String msg) { this(code, msg, -1); }

	public CardException(int code, String msg, int retries) {
		super(msg);
		this.errorCode = code;
		this.retries = retries;
	}

	/** @return the error code, 0 if none was given */
	public int getErrorCode() { return errorCode; }

	/** @return the retries left as the card reported them, -1 if unknown */
	public int getRetries() { return retries; }
}
