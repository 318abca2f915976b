package seltato;

/**
 * Sign unit factory without a user interface; error reports are ignored.
 */
public class ReaderSignUnitFactory extends AbstractSignUnitFactory
{
	public ReaderSignUnitFactory(LogConfig readerConfig, JarArchive jarArchive, SignServerConnector signServerConnector)
	throws SignUnitException {
		super(readerConfig, signServerConnector, false, null);
		// Set only after super has already run initialise.
		initOidArchive(jarArchive);
	}

	public void reinitialise() throws SignUnitException {
		initialise(true);
	}

	/** No user interface - nothing to report to. */
	@Override
	protected void reportError(String message) {}
}
