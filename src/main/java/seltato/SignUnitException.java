package seltato;

/** Error of a sign unit or of the sign unit factory. */
public class SignUnitException extends Exception
{
	private final int errorCode;
	/** true for errors that may pass on retry, e.g. of a query or an OCSP request */
	private final boolean temporary;

	public SignUnitException(boolean temporary, String msg) { this(0, temporary, msg); }

	public SignUnitException(int errorCode, boolean temporary, String msg) {
		super(msg);
		this.errorCode = errorCode;
		this.temporary = temporary;
	}

	int getErrorCode() { return errorCode; }
}
