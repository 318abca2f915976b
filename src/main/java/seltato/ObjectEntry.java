package seltato;

/**
 * An object together with its object number and generation.
 */
public class ObjectEntry {
	public int objectNumber, generation;
	private final PdfObject object;

	public ObjectEntry(PdfObject o) {
		object = o;
		objectNumber = o.getObjectNumber();
		generation = o.getGeneration();
	}

	public PdfObject getObject() {
		return object;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}
}
