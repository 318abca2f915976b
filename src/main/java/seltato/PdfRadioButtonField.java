/*
 * Represents a radio group field; it accepts the same dictionaries that create sends here and
 * rejects others with a ParseException.
 */
package seltato;

import java.text.ParseException;

public class PdfRadioButtonField extends PdfFormField {
	protected PdfRadioButtonField(PdfFormField field) throws ParseException {
		super (field.getDictionary());
		boolean hasKids = dictionary.hasKey ("Kids");
		if (field.isRadio() || !isTerminal() && hasKids) {
			return;
		}
		throw new ParseException ("Field cannot parsed as a radio button.", 0);
	}

	public void setValue(ObjectWriter writer, String value) throws ParseException, PdfException {
		// A blank value removes V instead of storing a name; the dictionary goes to
		// writer.addObject either way.
		if (StringUtil.isBlank (value)) {
			dictionary.removeEntry ("V");
		}
		else {
			dictionary.put ("V", new PdfName("/"+value));
		}
		writer.addObject (dictionary);
	}
}
