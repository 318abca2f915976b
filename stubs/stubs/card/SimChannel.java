package stubs.card;

import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/** Stand-in for the basic channel of a card: hands each APDU to the simulated card. */
public class SimChannel extends CardChannel {

	private final Card card;
	private final SimCardOs os;

	SimChannel(Card card, SimCardOs os) {
		this.card = card;
		this.os = os;
	}

	@Override
	public Card getCard() { return card; }

	@Override
	public int getChannelNumber() { return 0; }

	/**
	 * Unlike the CardChannel contract, MANAGE CHANNEL commands are not rejected, and a
	 * disconnected card is not checked for.
	 */
	@Override
	public ResponseAPDU transmit(CommandAPDU command) { return new ResponseAPDU(os.process(command.getBytes())); }

	@Override
	public int transmit(ByteBuffer command, ByteBuffer response) {
		byte[] cmd = new byte[command.remaining()];
		command.get(cmd);
		byte[] rsp = os.process(cmd);
		response.put(rsp);
		return rsp.length;
	}

	@Override
	public void close() { throw new IllegalStateException("The basic channel cannot be closed"); }
}
