package stubs.card;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Properties;

import javax.smartcardio.TerminalFactory;

/**
 * Stands in for a PC/SC card reader with a signature card in it: a javax.smartcardio provider of the terminal
 * factory type "SimCard", whose simulated cards (SimCardOs) answer the APDUs of the card classes and sign with the key
 * of a PKCS#12 file. Tests use {@link #factory(Properties)}; a run selects it with
 * -Djavax.smartcardio.TerminalFactory.DefaultType=SimCard, -Dsimcard.config=sim.properties and a
 * -Djava.security.properties file with the line security.provider.N=stubs.card.SimCard.
 */
public class SimCard extends Provider {

	public SimCard() {
		super("SimCard", "1.0", "Simulated card readers and cards");
		put("TerminalFactory.SimCard", "stubs.card.SimTerminalFactorySpi");
	}

	/** @param cfg the readers and cards, see SimCardOs */
	public static TerminalFactory factory(Properties cfg) throws NoSuchAlgorithmException {
		return TerminalFactory.getInstance("SimCard", cfg, new SimCard());
	}
}
