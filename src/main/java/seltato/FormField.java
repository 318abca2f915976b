/*
 * Wraps a PDF form field dictionary and builds its dotted full name once, at construction. It
 * answers questions about the field's flags, kids and value, and apply hands the dictionary to an
 * ObjectWriter.
 */
package seltato;

import java.text.ParseException;

public class FormField {
	protected final PdfDictionary dictionary;
	private String name;

	public FormField(PdfDictionary dictionary) throws ParseException {
		this.dictionary = dictionary;
		// fully qualified name: the /T parts from the outermost ancestor down to this node
		PdfDictionary node = dictionary;
		while (node != null) {
			PdfObject t = node.getDirect("T");
			if (t instanceof PdfStream) {
				String part = ((PdfStream) t).getString();
				// Each ancestor's part is put in front, so a child "b" under a parent "a" gives
				// "a.b". Nodes without a string /T add nothing, and name stays null if no node has
				// one.
				name = (name == null) ? part : part + "." + name;
			}
			PdfObject parent = node.getDirect("Parent");
			node = (parent instanceof PdfDictionary) ? (PdfDictionary) parent : null;
		}
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean hasFlag(int flag) {
		PdfObject ff = dictionary.get("Ff");
		// Tests bits of the /Ff integer; a missing or non-numeric /Ff counts as no flag set.
		return (ff instanceof PdfNumeric) && (((PdfNumeric) ff).intValue() & flag) != 0;
	}

	public boolean isTerminal() throws ParseException {
		// terminal when none of its kids is a field (a kid with /T)
		PdfArray kids = dictionary.getTyped("Kids", PdfArray.class);
		for (PdfObject kid : (kids == null) ? new PdfArray() : kids) {
			// Kids given as references are resolved through the document before the /T test.
			PdfObject k = (kid instanceof ObjectLocation) ? dictionary.document.resolveObject(kid.getObjectNumber()) : kid;
			if (k instanceof PdfDictionary && ((PdfDictionary) k).hasKey("T")) {
				return false;
			}
		}
		return true;
	}

	public String getOnValue() throws ParseException {
		PdfObject v = dictionary.getDirect("V");
		if (v instanceof PdfName) {
			return ((PdfName) v).getName();
		}
		return (v instanceof PdfStream) ? ((PdfStream) v).getString() : null;
	}

	public void apply(ObjectWriter writer, boolean write) throws ParseException, PdfException {
		if (write) {
			writer.addObject(dictionary);
		}
	}
}
