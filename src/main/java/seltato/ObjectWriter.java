/*
 * Gathers the objects of a new PDF revision, either as an update to a parsed document or for a
 * freshly built one. For an update, the trailer and root catalog come from the newest xref
 * section; for a new document, createNewDocument builds a catalog, an empty page tree and an info
 * dictionary. addEntry numbers objects and keeps them by object number, and encodeUpdate passes
 * those entries with the trailer and root reference to the document to serialize. resolveObject
 * looks at pending entries before the document.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

public class ObjectWriter {
	private BaseDocument document;
	private PdfDictionary trailer;
	private PdfDictionary root;
	/**
	 * Holds PdfFont wrappers keyed by the font dictionary's object number, built once by
	 * getCachedObject.
	 */
	private HashMap<Integer, PdfFont> objectCache;

	/**
	 * Insertion order is kept; re-putting an existing number replaces the value without moving its
	 * position.
	 */
	private final LinkedHashMap<Integer, ObjectEntry> entries;
	private final boolean newDocument;

	public ObjectWriter(BaseDocument doc) throws ParseException {
		document = doc;

		trailer = document.xrefChain.getLatestDictionary().copy();
		root = (PdfDictionary)trailer.getDirect("Root").resolve();

		entries = new LinkedHashMap<Integer, ObjectEntry>();
		objectCache = new HashMap<Integer, PdfFont>();

		newDocument = false;

		// The root catalog becomes the first entry of an update.
		addRootObject();
	}

	public ObjectWriter(){
		entries = new LinkedHashMap<Integer, ObjectEntry>();
		objectCache = new HashMap<Integer, PdfFont>();
		newDocument = true;
		createNewDocument();
	}

	public ObjectEntry addObject(PdfObject obj){
		return addObject(obj, false);
	}

	public ObjectEntry addObject(PdfObject obj, boolean resetNumber){
		ObjectEntry entry = new ObjectEntry(obj);
		addEntry(entry, resetNumber);

		return entry;
	}

	public void addEntry(ObjectEntry entry){
		addEntry(entry, false);
	}

	public void addEntry(ObjectEntry entry, boolean resetNumber){
		PdfObject pdfObject = entry.getObject();

		// In a new document an unnumbered entry is placed in the document and takes its number and
		// generation from there, but is not put into entries.
		if (newDocument && entry.getObjectNumber() == 0) {
			//add object to document
			ObjectLocation loc = document.addObject(pdfObject);
			entry.objectNumber = loc.getObjectNumber();
			entry.generation = loc.getGeneration();
		} else {
			//reassign number if not already set or to be replaced
			if (pdfObject.getObjectNumber() == 0 || resetNumber) {
				document.assignObjectNumber(pdfObject);
				entry.objectNumber = entry.getObject().getObjectNumber();
				entry.generation = entry.getObject().getGeneration();
			}

		    // The key is the object's own number, so re-adding an object replaces its earlier
		    // entry.
		    entries.put(pdfObject.getObjectNumber(), entry);
		}
	}

	public void addRootObject() {
		addObject(getRootCatalog());
	}


	public byte[] encodeUpdate(int xrefFormat) throws IOException, ParseException {
		Logger.logCritical("Encoding new objects for new PDF document version.");

		long ms = System.currentTimeMillis();

		PdfDictionary root = getRootCatalog();
		PdfDictionary trailer = getTrailer();

		// Adds the root again so its current state is written; with an unchanged number it
		// replaces the entry made in the constructor.
		addObject(root);

		// Passes the first non-negative number in the document's objectNumbers; get throws
		// NoSuchElementException when there is none.
		final Integer newRootNo = document.objectNumbers.stream().filter(e->e >= 0).findFirst().get();
		byte[] result = document.writeUpdate(entries, trailer, root.getReference(), xrefFormat, newRootNo, document.isWriteEncrypted());

		Logger.logCritical("Encoding of new objects for new PDF document version took " + (System.currentTimeMillis() - ms) + "ms.");

		return result;
	}

	private final void createNewDocument() {
		document = new PdfDocument();
		trailer = new PdfDictionary(document);

		PdfDictionary root = new PdfDictionary(document);
		PdfDictionary meta = new PdfDictionary(document);
		PdfDictionary pages = new PdfDictionary(document);

		try {
			pages.put("Type", new PdfName("/Pages"));
		} catch (ParseException e) {
		}

		pages.put("Kids", new PdfArray());

		// The same 16 random bytes fill both halves of the ID array, so both identifiers match at
		// creation.
		byte[] idBlock = new byte[16];
        (new Random()).nextBytes(idBlock);

        trailer.put("Root", document.addObject(root));
        trailer.put("Info", document.addObject(meta));
		trailer.put("ID", new PdfArray(new byte[][] { idBlock, idBlock } ));

		try {
			root.put("Type", new PdfName("/Catalog"));
		} catch (ParseException e) {//should not occur
			Logger.logErrorWithVersion("Cannot insert Type /Catalog into page catalog");
		}

		root.put("Pages", document.addObject(pages));

		this.root = root;

		meta.put("Creator", new PdfStream("Example Document Writer"));
		meta.put("Producer", new PdfStream("Example Document Writer"));

		Date d = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
		String dateStr = f.format(d);
		// Z gives an offset such as +0130, which becomes +01'30' after the D: prefix.
		dateStr = "D:" + dateStr.substring(0, dateStr.length() - 2) + "'" + dateStr.substring(dateStr.length() - 2) + "'";

		meta.put("CreationDate", new PdfStream(dateStr));
		meta.put("ModDate", new PdfStream(dateStr));

		document.setTrailer(trailer);
	}

	public BaseDocument getDocument() {
		return document;
	}

	public PdfDictionary getTrailer(){
		return trailer;
	}

	public PdfDictionary getRootCatalog() {
		return root;
	}

	public PdfDictionary getAcroForm() {
		try {
			// A parse failure yields null.
			return getRootCatalog().getResolvedTyped(this, "AcroForm", PdfDictionary.class);
		}  catch (ParseException e) {
			return null;
		}
	}

	public PdfFont getCachedObject(PdfDictionary o) throws ParseException {
		Integer key = o.getObjectNumber();
		PdfFont ref = objectCache.get(key);

		if (ref == null) {
			ref = new PdfFont(getDocument(), o);

			objectCache.put(key, ref);
		}

		return ref;
	}

	public PdfObject getObject(int objNum) {
		Integer key = Integer.valueOf(objNum);
		ObjectEntry entry = entries.get(key);
		if (entry == null) {
			return null;
		}

		return entry.getObject();
	}

	/**
	 * A pending entry wins over the document's stored object with the same number.
	 */
	public PdfObject resolveObject(int objectNumber) throws ParseException {
		PdfObject o = getObject(objectNumber);
		if (o == null) {
			o = document.getObject(objectNumber);
		}

		return o;
	}

	/**
	 * Only changes the second ID element, and only when the trailer has an ID that is a
	 * two-element array whose second item is a PdfString and the document is not encrypted.
	 */
	public void setDocumentId(SignatureSettings signParams) {
		PdfDictionary trailer = getTrailer();

		if (!trailer.hasKey("ID")) {
			return;
		}

		if (document.isEncrypted()) {
			return;
		}

		PdfObject id = trailer.get("ID");
		if (id instanceof PdfArray){
			if (((PdfArray)id).size() != 2) {
				return;
			}

			PdfObject guid = ((PdfArray)id).get(1);
			if (guid instanceof PdfString) {
				byte[] docId = null;

				// Extra data already in the signature settings is reused as the ID.
				if (signParams != null && signParams.getExtraData() != null) {
					docId = signParams.getExtraData();
					((PdfString)guid).setValue(docId);
				} else {
					// Otherwise a new ID is generated and, if settings were given, stored back so
					// a later call reuses it.
					docId = PdfEncryption.generateDocumentId();
					((PdfString)guid).setValue(docId);

					if (signParams != null) {
						signParams.setExtraData(docId);
					}
				}
			}
		}
	}
}
