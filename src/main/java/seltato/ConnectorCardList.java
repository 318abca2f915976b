package seltato;

import java.io.IOException;
import java.text.ParseException;

/** The cards available at a gematik connector, fetched once at construction. */
public class ConnectorCardList {

	private final ConnectorCardHandle[] cards;

	/**
	 * Fetches the cards from the connector.
	 * @param proxyHost the proxy host, or null; the port is the JDK's default 80
	 */
	public ConnectorCardList(GematikConnector connector, String proxyHost, int connectTimeout, int readTimeout) throws IOException, ParseException, CardException {
		// The proxy always uses port 80 and null as its third argument.
		cards = connector.getCards(null == proxyHost ? null : new ProxyConfig(proxyHost, 80, null), connectTimeout, readTimeout);
	}

	public ConnectorCardHandle[] getCards() {
		// The stored array itself is returned, so changes to it are seen by every caller.
		return cards;
	}
}
