package stubs.card;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/** Stand-in for a connected card (T=1); there is no PIN pad and no logical channel. */
public class SimCardImpl extends Card {

	private final SimCardOs os;
	private final SimChannel basic;

	SimCardImpl(SimCardOs os) {
		this.os = os;
		this.basic = new SimChannel(this, os);
	}

	@Override
	public ATR getATR() { return new ATR(os.getAtr()); }

	@Override
	public String getProtocol() { return "T=1"; }

	@Override
	public CardChannel getBasicChannel() { return basic; }

	@Override
	public CardChannel openLogicalChannel() throws CardException { throw new CardException("No logical channels"); }

	@Override
	public void beginExclusive() {}

	@Override
	public void endExclusive() {}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		throw new CardException("No PIN pad in the simulated reader");
	}

	/** @param reset if true, the security state of the card is cleared */
	@Override
	public void disconnect(boolean reset) {
		if (reset) os.reset();
	}
}
