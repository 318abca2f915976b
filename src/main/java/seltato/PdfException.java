package seltato;

/**
 * Exception raised while processing a PDF document, optionally
 * carrying an error code.
 *
 */
public class PdfException extends Exception{
	private static final long serialVersionUID = 538884181851513189L;

	private int errorCode;

	public PdfException(String message){
		super(message);
	}

	public PdfException(String message, int errorCode){
		super(message);

		this.errorCode = errorCode;
	}

	/**
	 * Returns 0 when the exception was created without an error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
