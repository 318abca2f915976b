/*
 * Represents a reference to another PDF object by its number and generation, written as "n g R".
 * It can be built from raw numbers or from an ObjectEntry, and two references are equal when both
 * numbers match.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An indirect reference "n g R".
 */
public class ObjectLocation extends PdfObject {

	public ObjectLocation(int num, int gen) {
		objectNumber = num;
		generation = gen;
	}

	public ObjectLocation(ObjectEntry entry) {
		this(entry.getObjectNumber(), entry.getGeneration());
	}

	@Override
	public void updateOffsets(int objectNumber, int generation) {
	}

	@Override
	public boolean isDirect() {
		return true;
	}

	@Override
	public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
		// Writes the same text as toString in ASCII; for example, object 12 generation 0 gives "12
		// 0 R".
		out.write(toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public ObjectLocation copy() {
		return new ObjectLocation(objectNumber, generation);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectLocation && ((ObjectLocation)obj).objectNumber == objectNumber
				&& ((ObjectLocation)obj).generation == generation;
	}

	@Override
	public int hashCode() {
		return objectNumber * 31 + generation;
	}

	@Override
	public String toString() {
		return objectNumber + " " + generation + " R";
	}
}
