/*
 * Holds an ordered list of PDF objects and writes it as a bracketed array. The parsing constructor
 * reads items from a PdfLexer until a closing bracket and hands each one to PdfObject.parse; the
 * other constructors and setValues build items from Java numbers or byte strings. updateOffsets
 * passes the array's object number and generation down to its items, and copy deep-copies the
 * items before doing the same. toString and writeTo share one spacing rule and one trailing
 * padding rule.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

public class PdfArray extends PdfObject implements Iterable<PdfObject> {

	private ArrayList<PdfObject> items;
	/**
	 * Count of spaces emitted before the closing bracket; zero or a negative value emits none.
	 */
	private int indentation;

	public PdfArray() {
		items=new ArrayList<PdfObject>();
	}

	public PdfArray (int...values) {
		this();
		if (values!=null) {
			for (int i=0; i<values.length; i++) {
				items.add (new PdfInteger(values [i]));
			}
		}
	}

	public PdfArray (float...values) {
		this();
		if (values!=null) {
			for (int i=0; i<values.length; i++) {
				items.add (new PdfNumber(values [i]));
			}
		}
	}

	public PdfArray (byte[][]values) {
		this();
		if (values!=null) {
			for (int i=0; i<values.length; i++) {
				items.add (new PdfString(values [i]));
			}
		}
	}

	public PdfArray (PdfLexer tokenizer, PdfInputStream input, BaseDocument doc)
			throws ParseException
	{
		this();
		// Runs until the lexer reports ']'; a read error is logged and rethrown as a
		// ParseException at offset 0.
		for (;;) {
			// Read next token
			try {
				tokenizer.nextToken();
			} catch (IOException ex) {
				Logger.logThrowable(ex);
				throw new ParseException("Could not get the next token in array: " + ex.getMessage(), 0);
			}
			// Leave loop if array has ended
			if (tokenizer.type == ']') {
				break;
			}
			// Read object
			tokenizer.pushBack();
			PdfObject object = PdfObject.parse (
					tokenizer, input, doc, false, false, false, doc.isParseEncrypted());
			// Add object to array
			items.add (object);
		}
	}

	@Override
	public Iterator<PdfObject> iterator() {
		return items.iterator();
	}

	@Override
	public PdfArray copy() {
		PdfArray array=new PdfArray();
		for (int i=0; i<items.size(); i++) {
			array.add(items.get(i).copy());
		}
		// The copy takes this array's object number and generation, which updateOffsets also hands
		// to each copied item that is not an ObjectLocation.
		array.updateOffsets(objectNumber, generation);
		return array;
	}

	public void add(PdfObject obj) {
		if (obj!=null) {
			items.add(obj);
			// Only streams receive the numbers on insertion; other items get them only when
			// updateOffsets runs.
			if (obj instanceof PdfStream) {
				obj.updateOffsets(getObjectNumber(),getGeneration());
			}
		}
	}

	public void setValues(double...values) {
		items.clear();
		for (double value: values) {
			items.add(new PdfNumber(value));
		}
	}

	public void setValues(int...values) {
		items.clear();
		for (int i: values) {
			items.add(new PdfInteger(i));
		}
	}

	public boolean contains(PdfObject obj) {
		return items.contains(obj);
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal means same size and pairwise equal items in order, so [1 2] differs from [2 1].
		if (obj==null||!(obj instanceof PdfArray)) {
			return false;
		}
		PdfArray array=(PdfArray)obj;
		if (array.items.size()!=items.size()) {
			return false;
		}
		for (int i=0; i<items.size(); i++) {
			if (!array.items.get(i).equals(items.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void updateOffsets(int objnum, int gennum) {
		super.updateOffsets(objnum, gennum);
		for (PdfObject item: items) {
			// ObjectLocation items keep their own object number and generation.
			if (item instanceof ObjectLocation==false) {
				item.updateOffsets(objnum, gennum);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder buf=new StringBuilder();
		buf.append("[");
		Iterator<PdfObject> it = items.iterator();
		while (it.hasNext()) {
			PdfObject obj=it.next();
			buf.append(obj.toString());
			// A space follows a direct object or a name unless it is the last item; other items
			// are written back to back.
			if ((obj.isDirect()||obj instanceof PdfName)&&it.hasNext()) {
				buf.append(" ");
			}
		}
		if (indentation > 0) {
			for (int i = 0; i < indentation; ++i) {
				buf.append(" ");
			}
		}
		buf.append("]");
		return buf.toString();
	}

	public PdfObject get(int index) {
		return items.get(index);
	}

	@Override
	public void writeTo(OutputStream output, PdfEncryption encryption) throws IOException {
		output.write (PdfTokens.BRACKET_OPEN);
		Iterator<PdfObject> it = items.iterator();
		while (it.hasNext()) {
			PdfObject obj = it.next();
			obj.writeTo (output, encryption);
			if ((obj.isDirect() || obj instanceof PdfName) && it.hasNext()) {
				output.write (PdfTokens.SPACE);
			}
		}
		if (indentation > 0) {
			for (int i = 0; i < indentation; ++i) {
				output.write (PdfTokens.SPACE);
			}
		}
		output.write (PdfTokens.BRACKET_CLOSE);
	}

	/**
	 * Convert array to array of integers
	 * 
	 * @return The integer array
	 */
	public final int[] toIntArray() {
		// Allocate output array
		int[] output = new int[size()];

		// Convert values to integer
		for (int i = 0; i < size(); ++i) {
			// Every item must be a PdfNumeric, or the cast throws ClassCastException.
			output[i] = ((PdfNumeric)get(i)).intValue();
		}

		// Return new array
		return output;
	}

	public final float[] toFloatArray() {
		// Allocate output array
		float[] output = new float[size()];

		// Convert values to float
		for (int i = 0; i < size(); ++i) {
			output[i] = (float) ((PdfNumeric)get(i)).doubleValue();
		}

		// Return new array
		return output;
	}

	public int indexOf(PdfObject node) {
		// Find element, and return its index
		// if we can't find a match, we'll
		// return -1
		int n = size();
		// Linear scan with equals; with duplicates the lowest index wins.
		for (int i = 0; i < n; ++i) {
			if (get(i).equals(node)) {
				return i;
			}
		}
		return -1;
	}

	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}
}
