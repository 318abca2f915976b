package stubs.card;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/** Stand-in for one PC/SC card reader; {@link #setCardPresent(boolean)} inserts or removes the card. */
public class SimTerminal extends CardTerminal {

	private final SimTerminals terminals;
	private final SimCardOs os;
	private boolean present;

	SimTerminal(SimTerminals terminals, SimCardOs os) {
		this.terminals = terminals;
		this.os = os;
		this.present = os.isPresent();
	}

	@Override
	public String getName() { return os.getReaderName(); }

	/** @return the simulated card, e.g. for its signature counter */
	public SimCardOs getCardOs() { return os; }

	@Override
	public synchronized boolean isCardPresent() { return present; }

	public void setCardPresent(boolean present) {
		synchronized (this) {
			this.present = present;
			notifyAll();
		}
		terminals.changed();
	}

	/**
	 * The protocol argument is ignored, whereas a real CardTerminal rejects unknown protocol
	 * strings with IllegalArgumentException.
	 */
	@Override
	public synchronized Card connect(String protocol) throws CardException {
		if (!present) throw new CardNotPresentException("No card in " + getName());
		os.reset();
		return new SimCardImpl(os);
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException { return waitFor(true, timeout); }

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException { return waitFor(false, timeout); }

	/**
	 * A negative timeout is not rejected with IllegalArgumentException as CardTerminal requires;
	 * it returns false unless the state already holds.
	 */
	private synchronized boolean waitFor(boolean state, long timeout) throws CardException {
		long end = System.currentTimeMillis() + timeout;
		try {
			while (present != state) {
				long left = 0 == timeout ? 0 : end - System.currentTimeMillis();
				if (0 != timeout && left <= 0) return false;
				wait(left);
			}
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new CardException("Waiting for the card interrupted", ex); }
		return true;
	}
}
