/*
 * Single-signature card of the Deutsche Rentenversicherung, built on the session-based card base,
 * adding only its reader name and the RawDataSource interface.
 */
package seltato;

/**
 * Single signature card of the Deutsche Rentenversicherung.
 */
public class DrvSingleSignatureCard extends CardBaseWithSession implements RawDataSource {

	protected DrvSingleSignatureCard(CardChannel cardSession, boolean verifyCache) throws CardStatusException, CardException {
		super(cardSession, verifyCache);
	}

	@Override
	public String getReaderName() {
		return "Deutsche Rentenversicherung Einzel";
	}

}
