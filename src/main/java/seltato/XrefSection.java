package seltato;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A XREF section
 *
 */
public class XrefSection {
	private static final String[] FORM_KEYS = {"Fields"};
	private static final String[] PAGE_TREE_KEYS = {"Count", "Kids"};

	/**
	 * Trailer {@link PdfDictionary} of this XREF section, holding keys like /Prev.
	 */
	private PdfDictionary dictionary;

	private LinkedHashMap<Integer, ObjectRef> xrefEntries;
	private HashMap<Integer, PdfObject> objectCache;

	/**
	 * XREF data cache
	 */
	private XrefCache cache = null;

	public PdfDictionary getDictionary() {
		return this.dictionary;
	}

	/**
	 * Chronological index of the trailer section. This begins with 0 for the first trailer section.
	 * Higher indices mean updates of the first trailer. Although the index is ascending monotonically,
	 * it must not coincide with the byte offsets (because of linearized documents).
	 */
	private int index;

	/**
	 * Link to the containing {@link BaseDocument}.
	 */
	private BaseDocument document;

	private XrefChain trailers;

	public void setIndex(int i) {
		index = i;
	}

	/**
	 * The dictionary must already belong to a document, because its xrefChain is read here.
	 */
	public XrefSection(PdfDictionary dictionary, int index){
		this.dictionary = dictionary;

		xrefEntries = new LinkedHashMap<>();
		objectCache = new HashMap<>();
		this.index = index;

		this.document = this.dictionary.document;
		this.trailers = document.xrefChain;
	}

	/**
	 * After clear, getDictionary returns null and toString returns "null".
	 */
	final void clear() {
		dictionary = null;
		xrefEntries.clear();
		objectCache.clear();

		if (cache != null) {
			cache.clear();
		}
	}

	/**
	 * Add an entry to the xref table.
	 *
	 * @param objectNo the object number.
	 * @param objRef reference information.
	 */
	public void addXrefEntry(int objectNo, ObjectRef objRef) {
		xrefEntries.put(objectNo, objRef);
	}

	/**
	 * Loads this section's objects one by one until a dictionary containing the key is found.
	 * Parse errors are logged and skipped. An empty section returns false.
	 */
	public boolean hasKey(String key) {
		for (Integer objNum : xrefEntries.keySet()) {
			try {
				final PdfObject obj = resolveObject(objNum);
				if (obj instanceof PdfDictionary) {
					if (((PdfDictionary) obj).hasKey(key)) {
						return true;
					}
				}
			} catch (ParseException e) {
				Logger.logThrowable(e);
			}
		}

		return false;
	}

	/**
	 * Returns null if the object is not in this section's table or fails to load. Null results are
	 * not cached, so a later call retries the load.
	 */
	private final PdfObject resolveObject(int objectNumber) throws ParseException {
		Integer key = Integer.valueOf(objectNumber);
		PdfObject ref = objectCache.get(key);
		if (ref != null) {
			return ref;
		}

		ObjectRef oRef = xrefEntries.get(key);
		if (oRef == null) {
			return null;
		}

		ObjectEntry entry = document.loadObject(objectNumber, oRef, false);
		if (entry == null) {
			return null;
		}

		ref = entry.getObject();

		objectCache.put(key, ref);

		return ref;
	}

	@Override
	public String toString(){
		return String.valueOf(dictionary);
	}

}
