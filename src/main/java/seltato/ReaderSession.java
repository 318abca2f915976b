package seltato;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Access to the card readers (PC/SC), e.g. <code>new ReaderSession(TerminalFactory.getDefault())</code>. */
public class ReaderSession
{
	private final javax.smartcardio.TerminalFactory factory;
	/**
	 * Accessed only from the synchronized methods, so the instance lock guards it.
	 */
	private final Set<String> handlesInUse = new HashSet<String>();

	public ReaderSession(javax.smartcardio.TerminalFactory factory) { this.factory = factory; }

	/** @return true if a unit already uses the card with this handle */
	public synchronized boolean isHandleInUse(String handle) { return handlesInUse.contains(handle); }

	public synchronized void markHandleInUse(String handle) { handlesInUse.add(handle); }

	/** @param name the reader name, or null for the first reader
	 * @throws SignUnitException if the reader is not found or the readers cannot be listed */
	javax.smartcardio.CardTerminal findTerminal(String name) throws SignUnitException {
		javax.smartcardio.CardTerminal terminal = null;
		try {
			if (null == name) {
				// A null name takes the first listed reader. With no readers, the not-found error
				// follows, and its message shows "null".
				List<javax.smartcardio.CardTerminal> all = factory.terminals().list();
				if (!all.isEmpty()) terminal = all.get(0);
			}
			else terminal = factory.terminals().getTerminal(name);
		}
		catch (javax.smartcardio.CardException ex) {
			// Listing failures carry no error code of their own; only the message is kept.
			throw new SignUnitException(false, "Cannot list the card readers: " + ex.getMessage()); }
		if (null == terminal) throw new SignUnitException(false, "Card reader \"" + name + "\" not found.");
		return terminal;
	}
}
