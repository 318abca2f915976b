package seltato;

/** A PIN handed in by the caller, e.g. by a dialog. */
public class PinEntry
{
	private final char[] pin;

	public PinEntry(char[] pin) { this.pin = pin; }

	public char[] getPin() { return pin; }
}
