package seltato;

/**
 * Every method is keyed by the same index the factory gives its units.
 */
public interface CardSlotProvider {

	/** @return the card slot for the given index */
	CardSlot getCard(int handle);
	
	/** @return an additional listener for the given index, or null */
	SignatureListener getListener(int handle);

	void setLabel(int handle, String label);

	void onCardRemoved(int handle);
	void onCardInserted(int handle);
}
