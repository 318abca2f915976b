package seltato;

/** A card error with the status word the card answered; the error code is the status word. */
public class CardStatusException extends CardException
{
	public CardStatusException(int sw1, int sw2, String msg) {
		// The error code is the unsigned status word, for example, 6A82 gives 0x6A82. The masking
		// accepts status bytes passed as signed bytes.
		super((sw1 & 0xFF) << 8 | (sw2 & 0xFF), msg + String.format(" (SW %02X%02X)", sw1 & 0xFF, sw2 & 0xFF));
	}
}
