package seltato;

/** Network settings for requests to servers, e.g. OCSP responders. */
public interface ServerSettings
{
	/** @return the proxy host, or null for no proxy */
	String getProxyHost();

	int getProxyPort();

	/** @return "user:password" for the proxy, or null */
	String getProxyCredentials();

	/** @return the TLS client context, or null for the JDK default */
	javax.net.ssl.SSLContext getTlsClientContext();
}
