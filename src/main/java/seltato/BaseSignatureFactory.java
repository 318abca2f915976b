package seltato;

import java.io.File;

/** Base of the sign unit factories. */
public abstract class BaseSignatureFactory
{
	private final SignServerConnector signServerConnector;

	/** Handler of the protocol to the sign server; not set. */
	protected ProtocolHandler protocolHandler;

	private boolean explicitQcCards;

	protected BaseSignatureFactory(SignServerConnector signServerConnector) { this.signServerConnector = signServerConnector; }

	protected SignServerConnector getSignServerConnector() { return signServerConnector; }

	/** Creates the settings directory if it is missing.
	 * @throws SignUnitException if it cannot be created */
	protected void initialise(boolean explicitQcCards) throws SignUnitException {
		this.explicitQcCards = explicitQcCards;
		File dir = new File(getSettingsDirectory());
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new SignUnitException(false, "Cannot create the settings directory " + dir.getAbsolutePath());
	}

	protected abstract void reportError(String message);

	protected abstract String getSettingsDirectory();

	protected abstract byte[] getSignerIcon();

	/** @return the named file of the driver directory of the resource archive, or null */
	protected abstract byte[] getDriverResource(String name);
}
