/*
 * Immutable name and value pair of a form field; both strings are stored as given, null included.
 */
package seltato;

public class FormFieldEntry {
	private final String name;
	private final String value;

	public FormFieldEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
