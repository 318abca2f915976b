package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** Sends one HTTP request with {@link HttpURLConnection}. */
public class HttpRequester {

	private HttpRequester() {
	}

	/**
	 * Sends a request and reads the answer.
	 * @param isBinary accepted; the body is always sent as given
	 * @param tls the TLS client context for https, or null for the JDK default
	 * @param proxy the proxy, or null
	 * @param includeHeaders whether the answer holds the response headers
	 * @throws IOException on connection errors and for a status other than 2xx
	 */
	public static HttpResponse send(String url, String method, Map<String, String> headers, byte[] body, String contentType, boolean isBinary,
			boolean followRedirects, SSLContext tls, int connectTimeout, int readTimeout, ProxyConfig proxy, boolean includeHeaders) throws IOException {
		final URL u = new URL(url);
		final HttpURLConnection con = (HttpURLConnection) (null == proxy ? u.openConnection() : u.openConnection(proxy.toProxy()));
		try {
			if (null != proxy && null != proxy.getCredentials()) {
				con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(proxy.getCredentials().getBytes(StandardCharsets.UTF_8)));
			}
			if (null != tls && con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(tls.getSocketFactory());
			}
			con.setRequestMethod(method);
			con.setInstanceFollowRedirects(followRedirects);
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			if (null != headers) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					con.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			if (null != contentType) {
				con.setRequestProperty("Content-Type", contentType);
			}
			if (null != body) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body);
				}
			}
			final int code = con.getResponseCode();
			final String charset = charsetOf(con.getContentType());
			if (code < 200 || code > 299) {
				final byte[] err = readAll(con.getErrorStream());
				throw new IOException("HTTP " + code + " from " + url + ": "
						+ (null == err ? con.getResponseMessage() : new String(err, null == charset ? "UTF-8" : charset).trim()));
			}
			return new HttpResponse(readAll(con.getInputStream()), charset, includeHeaders ? con.getHeaderFields() : null);
		} finally {
			con.disconnect();
		}
	}

	private static String charsetOf(String contentType) {
		if (null == contentType) {
			return null;
		}
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("charset=")) {
				return part.substring(8).replace("\"", "").trim();
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (null == in) {
			return null;
		}
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}
}
