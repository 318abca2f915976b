/*
 * Represents one option of a radio group, identified by its on-state name: the one key under AP
 * then N that isFalse does not reject. The constructor names the option after its parent group
 * plus that name and NAME_SUFFIX. setChecked sets AS on the widget, then stores the name as the
 * parent's V, or on unchecking clears V when StringUtil.matches pairs the parent's getOnValue with
 * it.
 */
package seltato;

import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

public class PdfRadioButtonWidget extends PdfFormField {
	public static String NAME_SUFFIX = "_SecSignRB";

	protected PdfRadioButtonWidget(PdfDictionary dictionary) throws ParseException {
		super(dictionary);
		PdfRadioButtonField parent = getParentField();
		// With no single on-state, string concatenation puts the text null into the name.
		setName(parent.getName() + "." + findOnValue() + NAME_SUFFIX);
	}

	@Override
	public String getOnValue() throws ParseException {
		return findOnValue();
	}

	public void setChecked(ObjectWriter writer, boolean checked) throws ParseException, PdfException {
		String onValue = getOnValue();
		if (checked) {
			dictionary.put("AS", new PdfName("/"+onValue));
		}
		else {
			dictionary.put("AS", new PdfName("/Off"));
		}
		writer.addObject (dictionary);

		PdfRadioButtonField parent = getParentField();
		if (checked) {
			parent.setValue (writer, onValue);
		}
		else if (StringUtil.matches (parent.getOnValue(), onValue)) {
			parent.setValue(writer, null);
		}
	}

	public PdfRadioButtonField getParentField() throws ParseException {
		PdfDictionary parentDictionary = dictionary.getTyped ("Parent", PdfDictionary.class);
		return (PdfRadioButtonField)PdfFormField.create(parentDictionary);
	}

	public String findOnValue() throws ParseException {
		PdfDictionary appearance = dictionary.getTyped("AP", PdfDictionary.class);
		if (appearance == null) return null;
		PdfDictionary onValues = appearance.getTyped("N", PdfDictionary.class);
		if (onValues == null) return null;
		List<String> result = onValues.keyList().stream()
			.filter (key -> !PdfFormField.isFalse(key))
			.collect (Collectors.toList());
		// Keys Off and A give A; Off, A and B give null, as does a dictionary holding only Off.
		if (result.size() != 1) return null;
		return result.get (0);
	}
}
