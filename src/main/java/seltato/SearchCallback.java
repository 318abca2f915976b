package seltato;

/** Receives status messages of the card search. */
public interface SearchCallback
{
	/**
	 * May be called repeatedly during one search; onFinished marks its end.
	 */
	void onMessage(String message);
	
	/** Called when the card search has finished. */
	void onFinished();
}
