/*
 * Ties one object number to its document and resolves that object on demand to reach page data;
 * nothing resolved is kept, so each call goes back to the document, and getResources and
 * getContents both start from getDictionary.
 */
package seltato;

import java.text.ParseException;

/**
 * One object number of the document's merged xref table.
 */
public class XRefEntry {
	private final BaseDocument document;
	private final int objectNumber;
	private final ObjectRef ref;

	XRefEntry(BaseDocument document, int objNum, ObjectRef ref) {
		this.document = document;
		this.objectNumber = objNum;
		this.ref = ref;
	}

	ObjectRef getObjectRef() {
		return ref;
	}

	public PdfDictionary getDictionary() {
		try {
			// A parse failure is logged and gives null, the same result as an object that is not a
			// dictionary.
			PdfObject o = document.resolveObject(objectNumber);
			return o instanceof PdfDictionary ? (PdfDictionary)o : null;
		} catch (ParseException e) {
			Logger.logThrowable(e);
			return null;
		}
	}

	public PdfDictionary getResources() throws ParseException {
		// Walks up the Parent chain, so a page without its own Resources gets the nearest
		// ancestor's; null when none has any.
		for (PdfDictionary p = getDictionary(); p != null; p = p.getTyped("Parent", PdfDictionary.class)) {
			PdfDictionary resources = p.getTyped("Resources", PdfDictionary.class);
			if (resources != null) {
				return resources;
			}
		}
		return null;
	}

	public PdfDictionary getContents() throws ParseException {
		PdfDictionary page = getDictionary();
		PdfObject contents = page == null ? null : page.getDirect("Contents");
		if (contents instanceof PdfArray) {
			// Of an array of content streams only the first is used; an indirect element is
			// resolved through the document first.
			contents = ((PdfArray) contents).get(0);
			contents = (contents instanceof ObjectLocation) ? document.resolveObject(contents.getObjectNumber()) : contents;
		}
		return (contents instanceof PdfDictionary) ? (PdfDictionary) contents : null;
	}

	public PdfSource getSource() {
		return document;
	}
}
