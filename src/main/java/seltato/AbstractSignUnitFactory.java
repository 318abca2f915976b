package seltato;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sign unit factory that initialises sign units for the configured card readers, for the cards
 * at a gematik connector or for soft keys. Error reports are handed to subclasses via
 * {@link #reportError(String)}.
 */
public abstract class AbstractSignUnitFactory extends BaseSignatureFactory implements SignatureEnvironment
{	
	/** Archive with the signer icon, the driver files and the OIDs. */
	private JarArchive jarArchive;
	
	/** Optional archive named in the configuration. */
	private JarArchive extraArchive;
	
	/**
	 * Read by initOidArchive for the OID file names, by getConnectorCardList for the timeouts and
	 * by getSettingsDirectory. It is assigned before the resource JAR is parsed for that reason.
	 */
	private LogConfig readerConfig;
	
	/**
	 * Non-null only while an init method runs. cancelSearches sets it to null to signal the
	 * cancel, and each init method sets it to null again before returning.
	 */
	private LinkedList<SignUnit> signUnits;
	/**
	 * Created on first use by getConnectorCardList and reused until resetConnectorCardList drops
	 * it.
	 */
	private ConnectorCardList connectorCardList;
	
	/** @param resourceJarFileName the resource JAR to load, or null */
	public AbstractSignUnitFactory(LogConfig config, SignServerConnector signServerConnector, boolean explicitQcCards, String resourceJarFileName) throws SignUnitException
	{
		super(signServerConnector);
		this.readerConfig = config;		
        if (null != resourceJarFileName)
        {
        	// A read failure and a parse failure both end construction with a SignUnitException,
        	// but with different messages.
        	byte[] serverJarBytes = null;
			try { serverJarBytes = ResourceUtil.readBytes(resourceJarFileName); Logger.logInfo("Loaded the server's JAR file as resource JAR from the working directory."); }
			catch (Exception ex) {
					Logger.logThrowable(ex);
					throw new SignUnitException(false, "Could not load SecSignerServer's JAR: " + ex.getMessage()); }
        	try {
	    		JarArchive jar = new JarArchive(serverJarBytes);
	    		// OIDs come only from the resource JAR. The configured extra archive only
	    		// registers fonts and is kept for getExtraArchive.
	    		initOidArchive(jar);        		
	    		FontHelper.register(jar);
	    		String confName = config.getConfigArchiveName();
	    		if (null != confName) {
		    		// The configured archive is only opened when a resource JAR name was given.
		    		jar = new JarArchive(confName);
		    		setExtraArchive(jar);
		    		FontHelper.register(jar);
		    	}
    		}
	    	catch (IOException ioEx) { Logger.logThrowable(ioEx); throw new SignUnitException(false,
	    			"Could not parse the content of the SecPKI server JAR: " + ioEx.getMessage()); }
        }
        // Runs with or without a resource JAR. ReaderSignUnitFactory sets its archive only after
        // this call.
        initialise(explicitQcCards);
	}
	
	/** Reports an error message, e.g. of a card reader that could not be initialised. */
	@Override protected abstract void reportError(String message);
	
	
	/** Initialises a sign unit for each configured card reader and, if appendSoftwareKeyStore is set,
	 * for each configured soft certificate.
	 * @param default_reader reader used if no reader is configured, can be null
	 * @param boolUiIsUnableToHandleException if true, errors of single readers are reported instead of thrown
	 * @return the initialised sign units
	 * @throws SignUnitException if a reader cannot be initialised and appendSoftwareKeyStore is false */
	public SignUnit[] initReaderSignUnits(LogConfig config, ReaderSession deviceList, String default_reader, boolean boolUiIsUnableToHandleException, boolean appendSoftwareKeyStore, int showBluetoothNotifications, int forceGreenNotification, boolean caCertificateVerificationDisabled, boolean ocspAlwaysRequired,
						boolean boolUseCrlAlso, boolean uiIsUnableToHandleSecureChannel, boolean ignoreSecureFlag, boolean enforcePersoSigCard, String cardFilter, SearchCallback searchListener, CardSlotProvider cardSlotProvider, SignatureListener signatureListener, ResultCallback resultCallback, SignatureOptions signatureOptions, ServerSettings serverSettings) throws SignUnitException {		
		// The reader index doubles as unit index and handle. Soft units continue the numbering:
		// with readers 0 and 1 and two soft certs, the soft units get 2 and 3.
		int lenReaders = 0;
		String tmpReader;
		this.signUnits = new LinkedList<SignUnit>();
		// The loop ends only through the break below or a thrown exception.
		for(;; lenReaders++) {
			tmpReader = config.getReaderName(lenReaders);
			// The default reader stands in for index 0 only.
			if (null == tmpReader && 0 == lenReaders)
				tmpReader = default_reader;
			// Reached at the first missing reader entry. Leaving the block tries a unit with a
			// null name. Otherwise the soft certs are appended and the loop ends.
			readerCheck: if (null == tmpReader) {
				String msg = "No entry \"" + config.getReaderPropertyName(lenReaders) + "\" in property file. " + lenReaders + " smart card readers configured.";
				if (0 == lenReaders) {
					// no reader configured: the first unit is still tried without a reader name
					if (boolUiIsUnableToHandleException)
						break readerCheck;
					// A missing first entry is only a warning. A gap after at least one reader is
					// critical.
					Logger.logWarning(msg);
				} else Logger.logCritical(msg);
				int softCount = 0;
				// Soft certs are read from index 0 up to the first missing file entry. Both
				// counters advance together, so each soft unit takes the next free index.
				for (; appendSoftwareKeyStore && null != config.getSoftCertFile(softCount); softCount++, lenReaders++) {
					try {
						String certFileName = config.getSoftCertFile(softCount);
						File certFile = new File(certFileName);
						// The unit is labelled with the file name without its directory.
						String label = certFile.getName();
						Logger.logInfo("Initialising soft cert signature unit " + softCount + "/" + lenReaders + " with label " + label);
						String softPin = config.getSoftCertPin(softCount);
						String extraCert = config.getSoftCertChainFile(softCount);
						ReaderSignUnit softUnit = new ReaderSignUnit(extraCert, certFileName, softPin, boolUseCrlAlso, uiIsUnableToHandleSecureChannel, ignoreSecureFlag, lenReaders, lenReaders, label, null, getSignServerConnector(), this);
						Logger.logInfo("Soft cert signature unit " + softCount + "/" + lenReaders + " ok.");
						signUnits.add(softUnit); }
					catch (Exception ex) { Logger.logThrowable(ex);
						// A failing soft cert is logged and skipped; the remaining certs are still
						// tried.
						Logger.logErrorWithVersion("Could not initialise soft cert signature unit " + softCount + "/" + lenReaders + ": " + ex); }
				}
				break;
			}
			// The card slot is chosen by the same index as the unit.
			CardSlot cardSlot = null; if (null != cardSlotProvider) cardSlot = cardSlotProvider.getCard(lenReaders);
			try { 
				SignUnit unit = new ReaderSignUnit(deviceList, tmpReader, lenReaders, lenReaders, tmpReader, protocolHandler,
						appendSoftwareKeyStore, showBluetoothNotifications, forceGreenNotification, caCertificateVerificationDisabled, ocspAlwaysRequired, getSignServerConnector(),
						boolUseCrlAlso, uiIsUnableToHandleSecureChannel, ignoreSecureFlag, enforcePersoSigCard, cardFilter, searchListener, this, cardSlot, cardSlotProvider, collectListeners(cardSlotProvider, signatureListener, lenReaders), resultCallback, signatureOptions, serverSettings);					
				// Null here means cancelSearches ran while the unit was being built. The exception
				// is handled by the catch below.
				if (null == signUnits) throw new SignUnitException(false, "getSignUnits interrupted, because the search was canceled.");	
				signUnits.add(unit);
				// The search starts only after the unit is in signUnits, so cancelSearches can
				// reach it.
				unit.startSearch();
			}
			catch (SignUnitException ex) {
				Logger.logThrowable(ex);
				tmpReader = "Could not initialise card reader " + lenReaders + ": " + ex;
				Logger.logWarning(tmpReader);
				// Without soft keys the first failing reader aborts the whole call. With soft keys
				// it is reported and the next index is tried.
				if (!appendSoftwareKeyStore) throw ex;
				else reportError(tmpReader);
			}
		}
		// After a cancel the list is gone and an empty array is returned.
		SignUnit tmpUnits[] = null == signUnits ? new SignUnit[0] : signUnits.toArray(new SignUnit[signUnits.size()]);
		// Cleared so a later cancelSearches does not touch units already handed out.
		signUnits = null;
		return tmpUnits;
	}
	
	
	/** Initialises a sign unit for the first suitable card at the gematik connector.
	 * @param requireCardName if non null, only the card with this name is used
	 * @throws SignUnitException if the connector is not active, or on errors if boolUiIsUnableToHandleException is false
	 * @return the initialised sign units, at most one */
	public SignUnit[] initConnectorSignUnits(ReaderSession deviceList, String requireCardName, GematikConnector connector, boolean boolUiIsUnableToHandleException, int showBluetoothNotifications, int forceGreenNotification,
						boolean caCertificateVerificationDisabled, boolean ocspAlwaysRequired, boolean boolUseCrlAlso, boolean uiIsUnableToHandleSecureChannel, boolean ignoreSecureFlag, boolean enforcePersoSigCard, String cardFilter, SearchCallback searchListener, CardSlotProvider cardSlotProvider, SignatureListener signatureListener, ResultCallback resultCallback, SignatureOptions signatureOptions)
	throws SignUnitException {
		// preference counts the units created. Since the loop stops after the first card tried, it
		// only ends as 0 or 1.
		int preference = 0; boolean slotUsed; String preferredTitle = null, errorMsg;
		this.signUnits = new LinkedList<SignUnit>(); ConnectorCardHandle[] cards = null;
		// A missing or inactive connector always throws, whatever boolUiIsUnableToHandleException
		// says.
		if (null != connector && connector.isActive()) {
			Logger.logInfo("Asking the gematik connector about detected smart cards.");
			try { cards = getConnectorCardList(connector).getCards(); }
			catch (Exception ex) { Logger.logThrowable(ex);
				errorMsg = "Could not query the cards available at the Connector: " + ex;
				Logger.logErrorWithVersion(errorMsg); 
				if (!boolUiIsUnableToHandleException)
					throw new SignUnitException(true, errorMsg);
				// When errors are only reported, cards stays null and an empty array is returned.
				reportError(errorMsg);
			}	
		} else throw new SignUnitException(false, "A gematik connector is not active in the configuration dialog.");
		if (null != cards) for (ConnectorCardHandle card : cards) {
			// Cards whose handle deviceList already holds are skipped. The chosen card is marked
			// before its unit is built, so no other init picks it.
			slotUsed = null != deviceList && deviceList.isHandleInUse(card.getHandle());
			if (slotUsed) continue;
			String title = card.getCardName();
			Logger.logInfo("Trying the card of \"" + card.getHolderName() + "\" with handle \"" + card.getHandle() + "\".");
			if (null != deviceList) deviceList.markHandleInUse(card.getHandle());
			// The name filter applies only to the first unit, and preferredTitle then equals
			// requireCardName, which may be null.
			if (0 == preference) {
				if (null != requireCardName && !requireCardName.equals(title)) {
					Logger.logInfo("Skipping the card \"" + title + "\" since it is not the preferred card \"" + requireCardName + "\".");
					continue;
				}
				preferredTitle = requireCardName;
			}
			CardSlot cardSlot = null; if (null != cardSlotProvider) cardSlot = cardSlotProvider.getCard(preference);
			try { SignUnit unit = new ConnectorSignUnit(deviceList, card, preferredTitle, preference, preferredTitle, protocolHandler, boolUiIsUnableToHandleException,
						showBluetoothNotifications, forceGreenNotification, caCertificateVerificationDisabled, ocspAlwaysRequired, getSignServerConnector(), boolUseCrlAlso,
						uiIsUnableToHandleSecureChannel, ignoreSecureFlag, enforcePersoSigCard, cardFilter, searchListener, this, cardSlot, cardSlotProvider, collectListeners(cardSlotProvider, signatureListener, preference), resultCallback, signatureOptions);
			
				if (null == signUnits) throw new SignUnitException(false,
						"getSignUnits at Connector interrupted, because the search was canceled.");
					
				signUnits.add(unit);
			}
			catch (SignUnitException ex) { Logger.logThrowable(ex);
				errorMsg = "Could not initialise card readers at connector " + preference + ": " + ex;
				Logger.logWarning(errorMsg); 
				if (!boolUiIsUnableToHandleException)
					throw ex;
				reportError(errorMsg);
			}
			preference ++; // the preference counter is increased even if this leads to error
			// Only the first card that passes the filters is tried, whether or not its unit could
			// be built.
			break;
		}
		SignUnit tmpUnits[] = null == signUnits ? new SignUnit[0] : signUnits.toArray(new SignUnit[signUnits.size()]);
		signUnits = null;
		return tmpUnits;
	}

	/** Generates a signature unit from the soft key storage. The unit is named after the certificate's subject.
	 * @throws SignUnitException on errors or if a listener vetoes */
	public SignUnit[] initSoftKeySignUnits(KeyMaterial keyMaterial, String softKeyLabel, CardSlotProvider cardSlotProvider, SignatureListener signatureListener, ResultCallback resultCallback, SignatureOptions signatureOptions)
	throws SignUnitException {
		// A single unit with index 0 and handle 0, using card slot 0.
		SignUnit[] units = new SignUnit[1]; int i = 0; long handle = 0;
		CardSlot cardSlot = null; if (null != cardSlotProvider) cardSlot = cardSlotProvider.getCard(i);
		try {
			SoftKeyStore softKeyStore = new SoftKeyStore(keyMaterial, softKeyLabel, new SecureRandom());
			String unitName = softKeyStore.getCertificate().getSubject().getName();
			units[0] = new ReaderSignUnit(i, handle, unitName, this, getSignServerConnector(), cardSlot, cardSlotProvider,
					collectListeners(cardSlotProvider, signatureListener, i), resultCallback, signatureOptions);
			// Hands the key store to the unit. A listener veto ends up as a SignUnitException.
			units[0].onPrepared(softKeyStore, cardSlot, null);}
		catch (CardException ex) { Logger.logThrowable(ex);
			throw new SignUnitException(false, "Error at soft key init: " + ex.getMessage()); }
		catch (PropertyVetoException pvEx) {Logger.logThrowable(pvEx);
			Logger.logErrorWithVersion("Veto at soft key init: " + pvEx.getMessage());
			throw new SignUnitException(false, pvEx.getMessage()); }
		return units;
	}
	
	
	
	/** Returns the cards available at the gematik connector.
	 * @returns the cards, or null if the connector is null or not active */
	public ConnectorCardHandle[] listConnectorCards(GematikConnector connector) throws IOException, ParseException, CardException {
		// Uses the cached card list. Call resetConnectorCardList first to query the connector
		// again.
		return (null != connector && connector.isActive())?
				getConnectorCardList(connector).getCards() : null;
	}

	/**
	 * Built with the configured timeouts and the proxy host of the sign server connector.
	 */
	private final ConnectorCardList getConnectorCardList(GematikConnector connector) throws IOException, ParseException, CardException {
		if (null == connectorCardList) {
			int connectTimeout = readerConfig.getConnectTimeout(),
				 		readTimeout = readerConfig.getReadTimeout();
			connectorCardList = new ConnectorCardList(connector, getSignServerConnector().getProxyHost(), connectTimeout, readTimeout);
		}
		return connectorCardList;				
	}

	/** Next time fetch the card list from the connector again. */
	public void resetConnectorCardList() { connectorCardList = null; }
	
	@Override public LogConfig getConfig() { return readerConfig; }
	@Override public CryptoContext getCryptoContext() { return null; }
	
	private final SignatureListener[] collectListeners(CardSlotProvider cardSlotProvider, SignatureListener signatureListener, int handle) {
		LinkedList<SignatureListener> listeners = new LinkedList<SignatureListener>();
		if (null != signatureListener) listeners.add(signatureListener);
		if (null != cardSlotProvider) {
			cardSlotProvider.getCard(handle);
			SignatureListener extraListener = cardSlotProvider.getListener(handle);
			if (null != extraListener) listeners.add(extraListener);
		}
		// Holds the caller's listener first, then the provider's listener for that index. It is
		// empty when neither is set.
		return listeners.toArray(new SignatureListener[0]);
	}
	
	/** Cancels all running searches of the units currently being initialised. */
	public void cancelSearches() {
		Logger.logMessage("Canceling all smart card search threads.");
		if (null != signUnits) {
			// Nulled before iterating so running init methods see the cancel. The iterator still
			// walks the old list.
			Iterator<SignUnit> su = signUnits.iterator(); signUnits = null;
			for (; su.hasNext();) {
				SignUnit unit = su.next();
				Logger.logMessage("Canceling smart card search thread in " + unit);
				unit.cancelSearch(); }
		}
	}

	/** The path of the settings directory.<br>
	 * If none is configured, the directory {@link LogConfig#getSettingsDirectoryName()} in the user's home directory is used. */
	@Override protected String getSettingsDirectory() {
		String configuredDirectory = getConfig().getSettingsDirectoryPath();
		String tmpDir = null;
		if (null == configuredDirectory) {
			// For example, a home of /home/u and a directory name of .signer give /home/u/.signer.
			tmpDir = getUserHomeDirectory() + File.separator + getConfig().getSettingsDirectoryName();
		}
		else {
			File file = new File(configuredDirectory);
			tmpDir = file.getAbsolutePath();
			if (null == tmpDir)
				tmpDir = configuredDirectory;
		}
		return tmpDir;
	}
	
	/** Gets the user home directory from the USERPROFILE environment on Windows or from the system properties. */
	private static String getUserHomeDirectory() {
	    String tmpHome = null;
	    
	    // On Windows USERPROFILE is preferred. If it is unset or getenv throws, user.home is used.
	    if (System.getProperty ("os.name").indexOf("Windows") >= 0) {
		    try{ tmpHome = System.getenv("USERPROFILE"); }
		    catch (Throwable t) { Logger.logWarning("Cannot query USERPROFILE: " + t.getMessage()); }
	    }
	    
	    return (tmpHome != null) ? tmpHome : System.getProperty("user.home");
	}

	/** Sets the resource archive and loads the OIDs from it. */
	protected void initOidArchive(JarArchive jar) {
		// Also the source of the signer icon and the driver files; each call replaces it.
		this.jarArchive = jar;
		String oidFile = readerConfig.getOidFile();
		String oidExtraFile = readerConfig.getOidExtraFile();
		// OID errors are logged, not thrown, so construction goes on without the OIDs.
		try { new OidRegistry(jarArchive, oidFile, oidExtraFile); } catch (CardException e)
			{ Logger.logErrorWithVersion("Cannot init OIDs: " + e.getMessage()); Logger.logThrowable(e); }
	}

	@Override public JarArchive getExtraArchive() { return extraArchive; }

	public void setExtraArchive(JarArchive jar) { extraArchive = jar; }
	
	/** Returns the "seccommerce/pdf/resources/gfx/signericon.jpg" icon from the resource archive. */
	@Override protected byte[] getSignerIcon() {
		return null == jarArchive? null : jarArchive.getEntry("seccommerce/pdf/resources/gfx/signericon.jpg");
	}
	
	/** Returns the named file from the "driver" directory of the resource archive, or null without an archive. */
	@Override protected byte[] getDriverResource(String name) { return null == jarArchive? null : jarArchive.getEntry("driver/" + name); }
}
