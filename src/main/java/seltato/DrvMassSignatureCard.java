package seltato;

/**
 * Mass signature card of the Deutsche Rentenversicherung.
 */
public class DrvMassSignatureCard extends CardBaseWithSession implements CardInfo {
	
	/**
	 * Constructor.
	 * @param cardSession the channel to the card
	 * @param verifyCache see {@link CardBaseWithSession}
	 */
	public DrvMassSignatureCard(CardChannel cardSession, boolean verifyCache) throws CardStatusException, CardException {
		super(cardSession, verifyCache);
	}

	@Override
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getReaderName() {
		// Only the count and the reader name are defined here. Unlimited signatures are reported.
		return "DRV Massensignaturkarte";
	}

}
