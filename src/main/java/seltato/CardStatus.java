package seltato;

/** Status of the connection to a card. */
public class CardStatus
{
	private final boolean secureChannelOpen;

	public CardStatus(boolean secureChannelOpen) { this.secureChannelOpen = secureChannelOpen; }

	public boolean isSecureChannelOpen() { return secureChannelOpen; }
}
