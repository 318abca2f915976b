/*
 * Builds sign units that sign either through a card reader or through a soft key store, using one
 * of three constructors. A reader unit needs a sign-server connector. A bare unit gets its signer
 * later through onPrepared. A key-file unit loads a SoftKeyStore and prepares itself at once.
 * Certificate checks validate the chain with a validator built on first use from a certificate
 * directory, itself built on first use from the factory's extra archive, and may then query OCSP.
 * onPrepared, reset and release each clear the cached certificates after the superclass call.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Date;
import java.util.Vector;

/** Sign unit for a card in a card reader or for a soft key. */
public class ReaderSignUnit extends SignUnit
{
	/**
	 * Queried by getAttributeCertificates for the attribute certificates of a signing certificate.
	 */
	private SignServerConnector connector;
	/**
	 * Supplies the proxy host, port and credentials to the OCSP requester in checkCertificate.
	 */
	private ServerSettings serverSettings;
	/**
	 * Gives access to the configuration and the extra archive; read through getSignUnitFactory,
	 * which rejects null.
	 */
	private AbstractSignUnitFactory signUnitFactory;
	/**
	 * Built on first use by getCertDirectory and then reused; supplies the issuer certificates for
	 * chain validation and the OCSP responder certificates.
	 */
	private CertDirectory certDirectory;
	
	/**
	 * Built once by getChainValidator and used only while no chainValidatorProvider is set.
	 */
	private CertificateChainValidator chainValidator;

	/**
	 * Set to null after every onPrepared, reset and release, so no certificates of an earlier
	 * signer outlive these transitions.
	 */
	private CertificateHolder[] cachedCertificates = null;

	/** Initialises a unit for a single smart card reader.
	 * @throws SignUnitException if signServerConnector is null */
	protected ReaderSignUnit(ReaderSession deviceList, String deviceId, int index, long handle, String domain, ProtocolHandler protocolHandler, boolean appendSoftwareKeyStore, int showBluetoothNotifications, int forceGreenNotification,
			boolean caCertificateVerificationDisabled, boolean ocspAlwaysRequired, SignServerConnector signServerConnector, boolean boolUseCrlAlso, boolean uiIsUnableToHandleSecureChannel, boolean ignoreSecureFlag,
			boolean enforcePersoSigCard, String cardFilter, SearchCallback searchListener, AbstractSignUnitFactory unitFactory, CardSlot cardSlot, CardSlotProvider cardSlotProvider,
			 SignatureListener[] signatureListeners, ResultCallback resultCallback, SignatureOptions signatureOptions, ServerSettings pServerSettings)
	throws SignUnitException {
		// Java requires the superclass call first, so the superclass constructor runs even when
		// signServerConnector is null; the exception is thrown only after it and after the fields
		// are set.
		super(deviceList, deviceId, null == signServerConnector, index, handle, domain, null, protocolHandler, appendSoftwareKeyStore, showBluetoothNotifications, forceGreenNotification,
				caCertificateVerificationDisabled, ocspAlwaysRequired, boolUseCrlAlso, uiIsUnableToHandleSecureChannel, ignoreSecureFlag, false, enforcePersoSigCard, cardFilter, searchListener, unitFactory, cardSlot, cardSlotProvider, signatureListeners,
				resultCallback, signatureOptions, pServerSettings);
		this.signUnitFactory = unitFactory;
		this.connector = signServerConnector;
		this.serverSettings = pServerSettings;
		if (null == signServerConnector) throw new SignUnitException(false, "SecSigner-Connector is null"); }

	/** Constructor for a unit without a card reader, e.g. for a soft key. */
	public ReaderSignUnit(int index, long handle, String domain, AbstractSignUnitFactory unitFactory, SignServerConnector signServerConnector, CardSlot cardSlot, CardSlotProvider cardSlotProvider, SignatureListener[] signatureListeners, ResultCallback resultCallback, SignatureOptions signatureOptions) {
		// No reader session, device id or protocol handler is passed, so this unit does not search
		// for a card. Its signer arrives later through onPrepared, as initSoftKeySignUnits in the
		// factory does right after construction.
		super(null, null, false, index, handle, domain, null, null, false, 0, 0, true, false,
				false, true, true, true, false, null, null, unitFactory, cardSlot, cardSlotProvider, signatureListeners, resultCallback, signatureOptions, null);
		this.signUnitFactory = unitFactory;
		this.connector = signServerConnector;
	}
	
	/** Initialises a single unit with a key file.
	 * @param extraCert file of an additional certificate, or null
	 * @param keyFile the key file
	 * @param password the password of the key file */
	protected ReaderSignUnit(String extraCert, String keyFile, String password, boolean ocspAlwaysRequired,
			boolean boolUseCrlAlso, boolean enforcePersoSigCard, int index, long handle, String domain, String pin, ServerSettings pServerSettings, AbstractSignUnitFactory unitFactory) 
	throws CardException, IOException {
		super(index, handle, domain, pin, ocspAlwaysRequired, boolUseCrlAlso, enforcePersoSigCard, true, unitFactory);
		this.signUnitFactory = unitFactory;
		this.serverSettings = pServerSettings;
		// Reads the key file and, if extraCert is set, the extra certificate as a one-element
		// chain; a read error leaves the constructor with an IOException before the unit is
		// prepared.
		SignerBase sigCard = new SoftKeyStore(new KeyMaterial(ResourceUtil.readBytes(keyFile),
				null == extraCert? null : new byte[][] {ResourceUtil.readBytes(extraCert)}), password, new SecureRandom());
		// Preparing here with no slot and no connection makes the unit ready to sign without any
		// card search.
		try { onPrepared(sigCard, null, null); }
		catch (PropertyVetoException vEx) { // only a listener can veto, and none is set here
			throw new IllegalStateException("Null listener vetoed: " + vEx.getMessage()); }
	}

	@Override protected boolean hasNativeSession() { return false; }


	/** Requests the attribute certificates for the given certificate from the connector.
	 * @return the attribute certificates, or null on errors */
	@Override protected AttributeCertificate[] getAttributeCertificates(CertificateHolder cert, Connection dbCon) {
		// A SignUnitException is logged and turned into null, so the caller continues without
		// attribute certificates instead of failing.
		try { return connector.requestAttributeCertificates(cert); }
		catch (SignUnitException lEx) {
			Logger.logErrorWithVersion("Signature certificate in " + this + " requests an attribute certificate, but SecSigner cannot parse them again.");
		}
		return null;
	}

	/** Checks the certificate chain and, if requireExhaustiveVeri is set, the revocation status by OCSP.
	 * @throws SignUnitException if no CA certificate is found for OCSP or the OCSP check fails */
	@Override protected CertificateCheckResult checkCertificate(Certificate pCert, boolean requireExhaustiveVeri, Connection dbCon)
	throws SignUnitException {
		// Starts as the certificate's validity date; only a revoked OCSP status that carries a
		// status date replaces it.
		Date time = pCert.getValidityDate();
		byte[] encoded = pCert.getEncoded();
		String descriptor = "SN=" + pCert.getSerialNumber();
		// Only a CertificateHolder counts as non-CMS, and only it adds a subject name to the
		// descriptor, giving e.g. "SN=5, subject=..., issuer=...".
		boolean isCMS = true;
		if (pCert instanceof CertificateHolder) {
			isCMS = false;
			descriptor += ", subject=" + ((CertificateHolder) pCert).getSubject().getName();
		}
		descriptor += ", issuer=" + pCert.getIssuer().getName();
		byte[] ocsp = null; int certCheck;
		Vector trusted = new Vector(), untrusted = new Vector(), certChain = new Vector();
		// Validates against the current time and fills trusted, untrusted and certChain; any
		// result other than 1 yields check code 1 and skips OCSP.
		if (1 != getChainValidator(null, null).validateCertificateChain(pCert, new Date(), trusted, untrusted, certChain, null, ignoresRevocation(), ignoreRestrictions, false, false)) {
			certCheck = 1;
		} else {
			// A valid chain gives 2 when exhaustive verification is requested and 7 otherwise.
			// OCSP can then change 2 to 4 for good or 3 for revoked, and any other OCSP status
			// leaves 2.
			certCheck = requireExhaustiveVeri? 2 : 7;
			if (requireExhaustiveVeri) {
				CertificateHolder issuer = null;
				// The issuer is read from index 1 of the validated chain, so a chain of zero or
				// one entries leaves no issuer to ask OCSP about.
				if (certChain.size() <= 1) throw new SignUnitException(false, "no CACert found -> OCSP not possible");
				issuer = (CertificateHolder) certChain.get(1);
				OcspResult oRes = new OcspResult();
				try {
					// The requester takes the responder certificates from the certificate
					// directory, the proxy settings from serverSettings and the configuration from
					// the factory.
					OcspRequester oR = new OcspRequester(getCertDirectory().getResponderCertificates(),
							serverSettings.getProxyHost(), serverSettings.getProxyPort(), serverSettings.getProxyCredentials(),
							getSignUnitFactory().getConfig());
    					oR.check(pCert, issuer, true, oRes, null, false, getChainValidator(null, null)); }
				catch (CardException oEx) {
					// Error code 319 is neither logged nor rethrown; the method then goes on with
					// whatever response and status oRes holds.
					if (oEx.getErrorCode() != 319) {
					 	Logger.logThrowable(oEx);
						throw new SignUnitException(oEx.getErrorCode(), true, oEx.getMessage()); }
				}
				// The raw OCSP response is kept in the result for every status, not only for good
				// ones.
				ocsp = oRes.getResponse();
				switch(oRes.getStatus()) {
				case OcspResponse.GOOD: certCheck = 4; break;
				case OcspResponse.REVOKED: certCheck = 3;
					Date t = oRes.getStatusDate();
					if (t != null) time = t; break;
				}	
			} else Logger.logWarning("OCSP check required but disabled - SIGNATURES CREATED MAY NOT BE QUALIFIED");
		}
		return new CertificateCheckResult(time, encoded, ocsp, descriptor, isCMS, certCheck);
	}
	
	
	/** Uses the validator of the provider if set, else a lazily created one. */
	@Override public CertificateChainValidator getChainValidator(Long id, Connection dbCon) {
		// A provider, if set, takes precedence and receives id and dbCon; the local validator
		// ignores both.
		if (null != chainValidatorProvider) return chainValidatorProvider.getChainValidator(id, dbCon);
		// Built on the first call made without a provider and reused on every later call.
		if (null == chainValidator) chainValidator = new CertificateChainValidator(getCertDirectory().getIssuerCertificates());
		return chainValidator;
	}

	private final CertDirectory getCertDirectory() {
		// Uses whatever extra archive the factory holds at the first call; a later setExtraArchive
		// on the factory does not reach this directory.
		if (null == certDirectory) certDirectory = new CertDirectory(getSignUnitFactory().getExtraArchive());
		return certDirectory;
	}
	
	@Override protected long[] findKeyHandles(byte[] hash, byte[] algorithm, byte[][] certMatchCands, byte[] label, boolean synchronous, boolean callAllowed)
	throws CardException {
		return null;
	}
	
	@Override protected void recordSignature(byte[] hashValue, byte[] signature, long[] keyHandles, String cardDisplayName)
	throws CardException {
	}
	
	/**
	 * Fails with a NullPointerException carrying a message, so checkCertificate and
	 * getCertDirectory never go on with a null factory.
	 */
	private final AbstractSignUnitFactory getSignUnitFactory() {
		if (null == this.signUnitFactory) {
			throw new NullPointerException("No sign unit factory available");
		}
		return this.signUnitFactory;
	}
	
	@Override
	public void onPrepared(SignerBase signer, CardSlot slot, Connection dbCon) throws PropertyVetoException, CardException {
		// The cache is cleared only after the superclass call succeeds; a veto or CardException
		// leaves it as it was.
		super.onPrepared(signer, slot,dbCon);
		cachedCertificates = null;
	}
	
	@Override
	public void reset() {
		super.reset();
		cachedCertificates = null;
	}
	
	@Override
	public void release() throws SignUnitException {
		// If the superclass release throws, the cache is not cleared.
		super.release();
		cachedCertificates = null;
	}
}
