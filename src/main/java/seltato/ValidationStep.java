package seltato;

import java.util.Date;

/**
 * One step of a certificate chain validation: a code and an optional detail.
 */
public class ValidationStep {
	private final int code;
	private final String detail;

	public ValidationStep(int code) {
		this(code, (String) null);
	}

	public ValidationStep(int code, Date date) {
		this(code, null == date ? null : date.toString());
	}

	public ValidationStep(int code, String detail) {
		this.code = code;
		this.detail = detail;
	}

	public int getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return null == detail ? "" + code : code + ": " + detail;
	}
}
