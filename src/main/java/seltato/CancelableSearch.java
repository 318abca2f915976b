/*
 * Holds a search context and a cancel flag that, once set by cancel, stays set.
 */
package seltato;

class CancelableSearch
{
	private SearchContext handle;
	private boolean canceled;
	
	protected SearchContext getHandle() { return handle; }
	protected void cancel() { canceled = true; }
	protected boolean isCanceled() { return canceled; }
}
