package seltato;

import java.beans.PropertyVetoException;

/** Sign unit for a card at a gematik connector. The card is prepared at once; there is no card search. */
public class ConnectorSignUnit extends ReaderSignUnit
{
	/** Initialises the unit and prepares the card.
	 * @throws SignUnitException if signServerConnector is null, or the card is refused */
	public ConnectorSignUnit(ReaderSession deviceList, ConnectorCardHandle card, String deviceId, int index, String domain, ProtocolHandler protocolHandler, boolean uiIsUnableToHandleException,
			int showBluetoothNotifications, int forceGreenNotification, boolean caCertificateVerificationDisabled, boolean ocspAlwaysRequired, SignServerConnector signServerConnector,
			boolean boolUseCrlAlso, boolean uiIsUnableToHandleSecureChannel, boolean ignoreSecureFlag, boolean enforcePersoSigCard, String cardFilter, SearchCallback searchListener,
			AbstractSignUnitFactory unitFactory, CardSlot cardSlot, CardSlotProvider cardSlotProvider, SignatureListener[] signatureListeners, ResultCallback resultCallback, SignatureOptions signatureOptions)
	throws SignUnitException {
		// index is passed as both index arguments and signServerConnector twice. false replaces
		// the uiIsUnableToHandleException argument, which is not passed on.
		super(deviceList, deviceId, index, index, domain, protocolHandler, false, showBluetoothNotifications, forceGreenNotification, caCertificateVerificationDisabled, ocspAlwaysRequired,
				signServerConnector, boolUseCrlAlso, uiIsUnableToHandleSecureChannel, ignoreSecureFlag, enforcePersoSigCard, cardFilter, searchListener, unitFactory, cardSlot, cardSlotProvider,
				signatureListeners, resultCallback, signatureOptions, signServerConnector);
		// The card is prepared in the constructor. Its CardException or PropertyVetoException
		// turns into a SignUnitException with the same message.
		try { onPrepared(new ConnectorCard(card), cardSlot, null); }
		catch (CardException | PropertyVetoException ex) {
			throw new SignUnitException(false, ex.getMessage()); }
	}
}
