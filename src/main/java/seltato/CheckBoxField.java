/*
 * Sets a PDF check box on or off, writing one state name to both V and AS so value and appearance
 * agree, then hands the dictionary to the writer.
 */
package seltato;

import java.text.ParseException;

public class CheckBoxField extends PdfFormField {
	protected CheckBoxField(PdfFormField field) throws ParseException {
		super(field.getDictionary());
	}

	public void setChecked(ObjectWriter writer, boolean checked) throws ParseException, PdfException {
		String onValue = "Yes";
		PdfDictionary appearance = dictionary.getTyped("AP", PdfDictionary.class);
		PdfDictionary states = (appearance == null) ? null : appearance.getTyped("N", PdfDictionary.class);
		if (states != null) {
			// Uses the first normal-appearance state name not judged false; "Yes" remains if none
			// qualifies.
			onValue = states.keyList().stream().filter(key -> !PdfFormField.isFalse(key)).findFirst().orElse(onValue);
		}
		PdfName value = new PdfName(checked ? "/" + onValue : "/Off");
		dictionary.put("V", value);
		dictionary.put("AS", value);
		writer.addObject(dictionary);
	}
}
