/*
 * Performs a single blocking HTTP exchange and returns the raw response body. send configures the
 * connection, writes the optional body, and reads either the normal or the error stream depending
 * on the status. Only after that does it check the status against the caller's accepted range, so
 * the body text is available for the error message. The connection is disconnected on every path,
 * including a thrown exception.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends HTTP requests over {@link HttpURLConnection}.
 */
public final class HttpSender {

    private HttpSender() {
    }

    /**
     * Sends <code>body</code> to <code>url</code>.
     *
     * @param timeout
     *            connect and read timeout in milliseconds
     * @param options
     *            ignored
     * @return the response body
     * @throws IOException
     *             if the request fails or the response code is outside
     *             [<code>minResponseCodeToAccept</code>, <code>maxResponseCodeToAccept</code>]
     */
    public static byte[] send(String url, String method, Map<String, String> requestHeaders, byte[] body,
                    String contentType, boolean useCaches, boolean followRedirects, int timeout,
                    int minResponseCodeToAccept, int maxResponseCodeToAccept, HttpOptions options,
                    boolean logServerError) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setUseCaches(useCaches);
            connection.setInstanceFollowRedirects(followRedirects);
            // The same timeout value applies to connecting and to each read.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Content-Type is set even when no body is sent.
            connection.setRequestProperty("Content-Type", contentType);
            // A null body sends no request body; setDoOutput must come before getOutputStream can
            // be used.
            if (null != body) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // A status of 400 or above uses the error stream, which can be null, for example when
            // the server sends no body; the response then stays empty.
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (null != in) {
                    StreamUtil.copy(in, response);
                }
            }
            // Example: with a range of 200 to 299, a 302 that is not followed is read from the
            // input stream and still rejected here, with its body text in the message.
            if (code < minResponseCodeToAccept || code > maxResponseCodeToAccept) {
                String message = "HTTP " + method + " to " + url + " answered " + code + ": "
                                + response.toString(StandardCharsets.UTF_8);
                if (logServerError) {
                    // Logging is optional, but the exception is thrown either way.
                    Logger.logErrorWithVersion(message);
                }
                throw new IOException(message);
            }
            return response.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
