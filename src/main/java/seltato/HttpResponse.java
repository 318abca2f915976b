package seltato;

import java.util.List;
import java.util.Map;

/** The answer of an HTTP request sent by {@link HttpRequester}. */
public class HttpResponse {

	private final byte[] body;
	private final String charset;
	private final Map<String, List<String>> headers;

	HttpResponse(byte[] body, String charset, Map<String, List<String>> headers) {
		this.body = body;
		this.charset = charset;
		this.headers = headers;
	}

	public byte[] getBody() {
		return body;
	}

	/** @return the charset parameter of the Content-Type, or null */
	public String getCharset() {
		return charset;
	}

	/** @return the response headers, or null if they were not asked for */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}
}
