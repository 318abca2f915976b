/*
 * Lists the configured readers by card presence. Here CARD_INSERTION and CARD_REMOVAL mean a card
 * present or absent, not, as in javax.smartcardio, changes seen at the last waitForChange.
 */
package stubs.card;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/** Stand-in for the list of PC/SC readers. */
public class SimTerminals extends CardTerminals {

	private final List<SimTerminal> terminals = new ArrayList<SimTerminal>();
	private int changes;

	SimTerminals(Properties cfg) {
		for (int i = 0; null != cfg.getProperty("reader." + i + ".name"); i++)
			terminals.add(new SimTerminal(this, new SimCardOs(cfg, "reader." + i + ".")));
	}

	@Override
	public List<CardTerminal> list(State state) {
		List<CardTerminal> result = new ArrayList<CardTerminal>();
		for (SimTerminal t : terminals) {
			boolean present = t.isCardPresent();
			if (State.ALL == state || present == (State.CARD_PRESENT == state || State.CARD_INSERTION == state)) result.add(t);
		}
		return result;
	}

	@Override
	public synchronized boolean waitForChange(long timeout) {
		int seen = changes;
		long end = System.currentTimeMillis() + timeout;
		try {
			while (seen == changes) {
				long left = 0 == timeout ? 0 : end - System.currentTimeMillis();
				if (0 != timeout && left <= 0) return false;
				wait(left);
			}
		}
		catch (InterruptedException ex) { Thread.currentThread().interrupt(); return false; }
		return true;
	}

	synchronized void changed() {
		changes++;
		notifyAll();
	}
}
