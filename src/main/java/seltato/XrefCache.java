package seltato;

/**
 * Cache of XREF data of a section.
 */
public class XrefCache {
	/**
	 * The class holds no state, so there is nothing to clear.
	 */
	public void clear() {
	}
}
