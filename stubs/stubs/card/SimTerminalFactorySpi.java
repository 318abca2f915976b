package stubs.card;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/** Stand-in for the PC/SC terminal factory: the readers of the configuration (reader.i.name ...). */
public class SimTerminalFactorySpi extends TerminalFactorySpi {

	private final SimTerminals terminals;

	/** @param params the Properties, or null to read the file named by the system property simcard.config */
	public SimTerminalFactorySpi(Object params) {
		Properties cfg = (Properties) params;
		if (null == cfg) {
			cfg = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("simcard.config"))) { cfg.load(in); }
			catch (IOException ex) { throw new UncheckedIOException(ex); }
		}
		terminals = new SimTerminals(cfg);
	}

	@Override
	protected CardTerminals engineTerminals() { return terminals; }
}
