package seltato;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.HexFormat;
import java.util.Properties;

/**
 * A sign unit: a card reader with its card, a card at a gematik connector or a soft key.
 * A reader unit searches its card with {@link #startSearch()}; once a card is prepared, {@link #sign(byte[], byte[])}
 * signs with it.
 */
public abstract class SignUnit implements PreparationListener
{
	/** Provider of the chain validator, or null */
	protected CryptoContext chainValidatorProvider;

	/** If true, the restrictions of the certificates are ignored in the chain validation. */
	protected boolean ignoreRestrictions = false;

	private final ReaderSession deviceList;
	private final String deviceId;
	private final boolean noServerConnector;
	private final int index;
	private final long handle;
	private final String domain;
	private final String pin;
	private final ProtocolHandler protocolHandler;
	private final boolean appendSoftwareKeyStore;
	private final int showBluetoothNotifications;
	private final int forceGreenNotification;
	private final boolean caCertificateVerificationDisabled;
	private final boolean ocspAlwaysRequired;
	private final boolean boolUseCrlAlso;
	private final boolean uiIsUnableToHandleSecureChannel;
	private final boolean ignoreSecureFlag;
	private final boolean softKey;
	private final boolean enforcePersoSigCard;
	private final String cardFilter;
	private final SearchCallback searchListener;
	private final AbstractSignUnitFactory unitFactory;
	private final CardSlotProvider cardSlotProvider;
	private final SignatureListener[] signatureListeners;
	private final ResultCallback resultCallback;
	private final SignatureOptions signatureOptions;
	private final ServerSettings serverSettings;

	/**
	 * These volatile fields are written on one thread and read from others (search thread,
	 * cancelSearch, sign).
	 */
	private volatile SignerBase signer;
	private CardSlot cardSlot;
	private volatile CancelableSearch search;
	private volatile Thread searchThread;

	/** @param deviceList the card readers, null for a unit without a reader
	 * @param deviceId the reader name, null for the first reader
	 * @param domain the display name of the unit
	 * @param cardFilter if not null, only cards whose name contains it are accepted */
	protected SignUnit(ReaderSession deviceList, String deviceId, boolean noServerConnector, int index, long handle,
			String domain, String pin, ProtocolHandler protocolHandler, boolean appendSoftwareKeyStore,
			int showBluetoothNotifications, int forceGreenNotification, boolean caCertificateVerificationDisabled,
			boolean ocspAlwaysRequired, boolean boolUseCrlAlso, boolean uiIsUnableToHandleSecureChannel,
			boolean ignoreSecureFlag, boolean softKey, boolean enforcePersoSigCard, String cardFilter,
			SearchCallback searchListener, AbstractSignUnitFactory unitFactory, CardSlot cardSlot,
			CardSlotProvider cardSlotProvider, SignatureListener[] signatureListeners, ResultCallback resultCallback,
			SignatureOptions signatureOptions, ServerSettings serverSettings) {
		this.deviceList = deviceList;
		this.deviceId = deviceId;
		this.noServerConnector = noServerConnector;
		this.index = index;
		this.handle = handle;
		this.domain = domain;
		this.pin = pin;
		this.protocolHandler = protocolHandler;
		this.appendSoftwareKeyStore = appendSoftwareKeyStore;
		this.showBluetoothNotifications = showBluetoothNotifications;
		this.forceGreenNotification = forceGreenNotification;
		this.caCertificateVerificationDisabled = caCertificateVerificationDisabled;
		this.ocspAlwaysRequired = ocspAlwaysRequired;
		this.boolUseCrlAlso = boolUseCrlAlso;
		this.uiIsUnableToHandleSecureChannel = uiIsUnableToHandleSecureChannel;
		this.ignoreSecureFlag = ignoreSecureFlag;
		this.softKey = softKey;
		this.enforcePersoSigCard = enforcePersoSigCard;
		this.cardFilter = cardFilter;
		this.searchListener = searchListener;
		this.unitFactory = unitFactory;
		this.cardSlot = cardSlot;
		this.cardSlotProvider = cardSlotProvider;
		this.signatureListeners = signatureListeners;
		this.resultCallback = resultCallback;
		this.signatureOptions = signatureOptions;
		this.serverSettings = serverSettings;
		// With no factory there is no chain validator provider.
		this.chainValidatorProvider = null == unitFactory ? null : unitFactory.getCryptoContext();
	}

	/** A unit without a card reader, e.g. for a key file. */
	protected SignUnit(int index, long handle, String domain, String pin, boolean ocspAlwaysRequired, boolean boolUseCrlAlso,
			boolean enforcePersoSigCard, boolean caCertificateVerificationDisabled, AbstractSignUnitFactory unitFactory) {
		// A unit made this way has no ReaderSession, so startSearch always fails for it. softKey
		// is true, and there are no listeners or callbacks.
		this(null, null, false, index, handle, domain, pin, null, false, 0, 0, caCertificateVerificationDisabled,
				ocspAlwaysRequired, boolUseCrlAlso, false, false, true, enforcePersoSigCard, null, null, unitFactory, null,
				null, null, null, null, null);
	}

	/** Waits for a card in the reader and prepares it; blocks until the card is ready, refused or the search is
	 * canceled.
	 * @throws SignUnitException if there is no reader, the card cannot be used or the search was canceled */
	public void startSearch() throws SignUnitException {
		// Fails before any thread is started.
		if (null == deviceList) throw new SignUnitException(false, "No card reader access (ReaderSession) for " + domain);
		final javax.smartcardio.CardTerminal terminal = deviceList.findTerminal(deviceId);
		final CancelableSearch s = new CancelableSearch();
		// A one-element array lets the lambda hand back its error. join() makes that write visible
		// here.
		final Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> failure[0] = search(terminal, s), "CardSearch-" + index);
		// Both fields are published before start, so cancelSearch from another thread reaches a
		// running search.
		search = s;
		searchThread = t;
		t.start();
		try { t.join(); }
		catch (InterruptedException ex) {
			// An interrupted caller also stops the search thread and keeps its own interrupt flag
			// set.
			cancelSearch();
			Thread.currentThread().interrupt();
			throw new SignUnitException(false, "Card search canceled."); }
		// A CardException keeps its error code; every other error becomes a SignUnitException
		// without one.
		if (failure[0] instanceof CardException)
			throw new SignUnitException(((CardException) failure[0]).getErrorCode(), false, failure[0].getMessage());
		if (failure[0] instanceof SignUnitException) throw (SignUnitException) failure[0];
		if (null != failure[0]) throw new SignUnitException(false, failure[0].getMessage());
	}

	/** The search thread: waits for the card, opens and prepares it.
	 * @return the error, or null if the card is ready */
	private Exception search(javax.smartcardio.CardTerminal terminal, CancelableSearch s) {
		Exception failure = null;
		try {
			message("Waiting for a card in " + terminal.getName());
			// Polls in 500 ms steps, so a cancel or interrupt is noticed within about half a
			// second. Thread.interrupted() clears the flag.
			while (!terminal.waitForCardPresent(500))
				if (Thread.interrupted() || s.isCanceled()) break;
			if (s.isCanceled()) throw new SignUnitException(false, "Card search canceled.");
			if (null != cardSlotProvider) cardSlotProvider.onCardInserted(index);
			CardChannel channel = new CardChannel(terminal.connect("*"), terminal.getName());
			SignerBase opened = openCard(channel);
			// The filter is matched against the opened card's name. A refused card has its session
			// closed before the error is raised.
			if (null != cardFilter && !opened.getReaderName().contains(cardFilter)) {
				opened.closeSession();
				throw new SignUnitException(false, "The card \"" + opened.getReaderName() + "\" in " + terminal.getName() + " is not a \"" + cardFilter + "\" card.");
			}
			// Listeners and the certificate check run on the search thread, so a veto becomes this
			// search's failure.
			onPrepared(opened, cardSlot, null);
			message("Card ready: " + opened.getReaderName() + " in " + terminal.getName());
		}
		catch (Exception ex) {
			// After a cancel, any error is reported as "canceled", whatever actually failed.
			failure = s.isCanceled() ? new SignUnitException(false, "Card search canceled.") : ex;
			message(failure.getMessage());
		}
		finally { if (null != searchListener) searchListener.onFinished(); }
		return failure;
	}

	private void message(String text) {
		Logger.logInfo(text);
		if (null != searchListener) searchListener.onMessage(text);
	}

	/** Creates the card object after the ATR table "cards.properties" of the resource archive.
	 * @throws CardException if the card is unknown or refuses */
	private SignerBase openCard(CardChannel channel) throws CardException {
		Properties table = new Properties();
		// Without a table, the Properties stay empty and every ATR counts as unknown.
		byte[] tableBytes = unitFactory.getDriverResource("cards.properties");
		if (null != tableBytes) try { table.load(new ByteArrayInputStream(tableBytes)); }
		catch (IOException | IllegalArgumentException ex) { throw new CardException("Cannot read the card table: " + ex.getMessage()); }
		// The ATR is upper-case hex without separators. Keys are matched after removing spaces and
		// upper-casing, so key "3b ff 18" matches "3BFF18". If several keys match, the last one
		// iterated wins, and that order is not defined.
		String atr = HexFormat.of().withUpperCase().formatHex(channel.getAtr());
		String type = null;
		for (String key : table.stringPropertyNames())
			if (key.replace(" ", "").toUpperCase().equals(atr)) type = table.getProperty(key).trim();
		if ("BNOTK_STARCOS35".equals(type)) return BnotkStarcosCard.detect(channel);
		if ("BNOTK_UA".equals(type)) return new BnotkUaCard(channel);
		if ("DRV_MASS".equals(type)) return new DrvMassSignatureCard(channel, true);
		if ("DRV_SINGLE".equals(type)) return new DrvSingleSignatureCard(channel, false);
		throw new CardException("Unknown card with ATR " + atr + " in " + channel.getCardName());
	}

	/** Cancels a running card search. */
	public void cancelSearch() {
		// Each volatile field is read once, so the null checks and the calls use the same objects.
		CancelableSearch s = search;
		Thread t = searchThread;
		if (null != s) s.cancel();
		// The interrupt wakes a blocked wait as well as the poll loop.
		if (null != t) t.interrupt();
	}

	/** Asks the listeners, checks the certificate unless that is disabled, and makes the card the unit's signer.
	 * @throws PropertyVetoException if a listener vetoes, or the certificate chain is invalid or revoked */
	@Override
	public void onPrepared(SignerBase signer, CardSlot slot, Connection dbCon) throws PropertyVetoException, CardException {
		// Listeners run before the certificate check; any of them can veto by throwing.
		if (null != signatureListeners) for (SignatureListener l : signatureListeners) l.onSignatureRequest(this, signer, slot);
		if (!caCertificateVerificationDisabled) {
			CertificateCheckResult result;
			// A SignUnitException becomes a CardException that keeps its error code.
			try { result = checkCertificate(new CertificateHolder(signer.readCertificate()), ocspAlwaysRequired, dbCon); }
			catch (SignUnitException ex) { throw new CardException(ex.getErrorCode(), ex.getMessage()); }
			catch (ParseException ex) { throw new CardException("Cannot parse the certificate of " + domain + ": " + ex.getMessage()); }
			// Only codes 1 (chain not validated) and 3 (revoked) veto; every other result is
			// accepted.
			if (1 == result.getCertCheck())
				throw new PropertyVetoException("certificate chain of " + domain + " could not be validated", null);
			if (3 == result.getCertCheck())
				throw new PropertyVetoException("certificate of " + domain + " is revoked since " + result.getTime(), null);
		}
		// The card becomes the signer only after all checks pass, so a vetoed card is never used
		// for signing.
		this.signer = signer;
		this.cardSlot = slot;
		if (null != cardSlotProvider) cardSlotProvider.setLabel(index, signer.getCardLabel());
	}

	/** Signs the hash with the prepared card and hands the signature to the result callback.
	 * @param pin the PIN, or null if it has been verified already
	 * @return the signature
	 * @throws SignUnitException if no card is ready */
	public synchronized byte[] sign(byte[] hash, byte[] pin) throws SignUnitException, CardException, PropertyVetoException {
		// The volatile field is read once, so a concurrent reset cannot null it halfway through
		// signing.
		SignerBase s = signer;
		if (null == s) throw new SignUnitException(false, "No card is ready in sign unit " + domain);
		// Key handles are looked up before signing and recorded together with the signature.
		long[] keys = findKeyHandles(hash, null, null, null, true, true);
		byte[] signature = s.signHash(null, hash, null, false, pin);
		// If recording throws, the callback is not called and no signature is returned.
		recordSignature(hash, signature, keys, s.getReaderName());
		if (null != resultCallback) resultCallback.acceptResult(signature, hash, null);
		return signature;
	}

	/** @return the prepared card, or null */
	public SignerBase getSigner() { return signer; }

	/** Cancels the search and forgets the card. */
	public void reset() {
		// Only forgets the card; its session stays open (see release).
		cancelSearch();
		signer = null;
		if (null != cardSlotProvider) cardSlotProvider.onCardRemoved(index);
	}

	/** Resets the unit and closes the session of its card. */
	public void release() throws SignUnitException {
		// The signer is captured before reset clears it, so its session can still be closed.
		SignerBase s = signer;
		reset();
		if (null != s) try { s.closeSession(); }
		catch (CardException ex) { throw new SignUnitException(false, "Cannot close the card of " + domain + ": " + ex.getMessage()); }
	}

	/** @return true if the revocation is ignored in the chain validation: unless CRLs are also wanted */
	protected boolean ignoresRevocation() { return !boolUseCrlAlso; }

	protected abstract boolean hasNativeSession();

	protected abstract AttributeCertificate[] getAttributeCertificates(CertificateHolder cert, Connection dbCon);

	protected abstract CertificateCheckResult checkCertificate(Certificate cert, boolean requireExhaustiveVeri, Connection dbCon) throws SignUnitException;

	public abstract CertificateChainValidator getChainValidator(Long id, Connection dbCon);

	protected abstract long[] findKeyHandles(byte[] hash, byte[] algorithm, byte[][] certMatchCands, byte[] label, boolean synchronous, boolean callAllowed) throws CardException;

	protected abstract void recordSignature(byte[] hash, byte[] signature, long[] keyHandles, String cardDisplayName) throws CardException;
}
