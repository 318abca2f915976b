package seltato;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** An HTTP proxy: host, port and optional "user:password" credentials. */
public class ProxyConfig {

	private final String host;
	private final int port;
	private final String credentials;

	public ProxyConfig(String host, int port, String credentials) {
		this.host = host;
		this.port = port;
		this.credentials = credentials;
	}

	/** @return the proxy for {@link java.net.URL#openConnection(Proxy)} */
	public Proxy toProxy() {
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/** @return "user:password", or null */
	public String getCredentials() {
		return credentials;
	}
}
