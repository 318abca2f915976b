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
		return (ff instanceof PdfNumber2) && (((PdfNumber2) ff).intValue() & flag) != 0;
	}

	public boolean isTerminal() {
		return !dictionary.hasKey("Kids");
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
