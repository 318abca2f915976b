/*
 * Wraps a form field dictionary, tests its flag bits, and in create chooses the class that
 * represents it. isTrue and isFalse match state names case-insensitively against fixed English and
 * German word lists.
 */
package seltato;

import java.text.ParseException;
import java.util.Arrays;

public class PdfFormField extends FormField {
	private static final String[] FALSE_VALUES = new String[] { "No", "Nein", "Off" };
	private static final String[] TRUE_VALUES = new String[] { "Yes", "Ja", "On" };

	public static boolean isTrue(String value) {
		if (value == null) return false;
		return Arrays.stream(TRUE_VALUES).anyMatch(v -> v.equalsIgnoreCase(value));
	}

	public static boolean isFalse(String value) {
		if (value == null) return false;
		return Arrays.stream(FALSE_VALUES).anyMatch(v -> v.equalsIgnoreCase(value));
	}

	public static PdfFormField create(PdfDictionary dictionary) throws ParseException {
		PdfFormField field = new PdfFormField (dictionary);
		PdfFormField parent = null;
		PdfDictionary parentDictionary = dictionary.getTyped ("Parent", PdfDictionary.class);
		if (parentDictionary != null) {
			// The parent is wrapped directly rather than classified through create, so only its
			// flags are read here.
			parent = new PdfFormField (parentDictionary);
		}
		boolean isRadio = parent != null && (parent.isRadio() || !parent.isTerminal());
		if (isRadio && !field.getDictionary().hasKey ("FT")) {
			return new PdfRadioButtonWidget (dictionary);
		}
		boolean hasKids = field.dictionary.hasKey ("Kids");
		// Groups as isRadio() || (!isTerminal() && hasKids): a radio-flagged field always
		// qualifies, any other field only when it is non-terminal and has Kids.
		if (field.isRadio() || !field.isTerminal() && hasKids) {
			return new PdfRadioButtonField (field);
		}
		if (field.isPushButton()) {
			return field;
		}
		return new CheckBoxField (field);
	}

	protected PdfFormField(PdfDictionary dictionary) throws ParseException {
		super(dictionary);
	}

	public boolean isRadio() {
		// Tests the flag with value 32768, that is 1 << 15.
		return hasFlag(32768);
	}

	public boolean isPushButton() {
		return hasFlag(65536);
	}

	public boolean isCheckBox() {
		return !(isPushButton() || isRadio());
	}
}
