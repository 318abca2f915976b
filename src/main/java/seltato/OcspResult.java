package seltato;

import java.util.Date;

/** The outcome of an OCSP request made by {@link OcspRequester}. */
public class OcspResult {

	/**
	 * Null until check finishes without an exception.
	 */
	private byte[] response;
	/**
	 * Starts as UNKNOWN, so a response without a matching SingleResponse reads as unknown.
	 */
	private int status = OcspResponse.UNKNOWN;
	private Date statusDate;

	public OcspResult() {
	}

	/** @return the OCSP response as received, or null */
	public byte[] getResponse() {
		return response;
	}

	/** @return 0 good, 1 revoked, 2 unknown */
	public int getStatus() {
		return status;
	}

	/** @return thisUpdate when good, the revocation time when revoked, else null */
	public Date getStatusDate() {
		return statusDate;
	}

	void setResponse(byte[] response) {
		this.response = response;
	}

	void setStatus(int status) {
		this.status = status;
	}

	void setStatusDate(Date statusDate) {
		this.statusDate = statusDate;
	}
}
