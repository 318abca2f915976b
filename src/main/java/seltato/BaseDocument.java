/*
 * Opens a PDF by following startxref and the /Prev links from the newest cross-reference section
 * back to the oldest. It reads classic tables, xref streams and hybrid files into one table
 * indexed by object number, where the newest entry wins. Objects are loaded on demand, added
 * objects first, then cached ones, then from the file or from an object stream, and are decrypted
 * when an Encrypt dictionary and a usable password are present. writeUpdate appends the given
 * objects and a new xref section to fileBytes and moves xrefOffset forward, so a later update
 * chains its /Prev to this one. The class also walks the AcroForm fields and the page tree, and
 * builds the widget and appearance of a new signature field.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of a PDF document: reads the xref chain and loads, numbers and writes objects.
 */
public abstract class BaseDocument implements PdfSource {
	/**
	 * Holds one section per trailer, added oldest first by the constructor and then ordered by
	 * orderByPrev; its latest dictionary supplies Root, Info and ID everywhere else.
	 */
	protected XrefChain xrefChain = new XrefChain();
	/**
	 * The bytes as read; after writeUpdate, the whole updated file.
	 */
	public byte[] fileBytes;
	/**
	 * The constructor puts the root object number first; each number handed out by
	 * assignObjectNumber is appended after it.
	 */
	public final List<Integer> objectNumbers = new ArrayList<>();

	/**
	 * Indexed by object number, with null gaps. The constructor fills it from the newest section
	 * first, so older entries for the same number are ignored.
	 */
	private final List<XRefEntry> xrefTable = new ArrayList<>();
	private final HashMap<Integer, PdfObject> objectCache = new HashMap<>();
	/**
	 * Checked before the cache and the file in resolveObject, so an object added under an existing
	 * number hides the one in the file.
	 */
	private final LinkedHashMap<Integer, PdfObject> addedObjects = new LinkedHashMap<>();
	/**
	 * Next free object number; never lower than the table size or any trailer /Size.
	 */
	private int nextNumber = 1;
	private PdfEncryption encryption;
	private PdfDictionary encryptDict;
	/**
	 * Stays -1 when /Encrypt is direct or absent. Otherwise strings of that object are parsed
	 * without decryption.
	 */
	private int encryptObjectNumber = -1;
	/**
	 * True while a top-level object of an encrypted file is being parsed; parsers read it through
	 * isParseEncrypted.
	 */
	private boolean parseEncrypted;
	/**
	 * Offset of the newest xref section, written as /Prev by the next update.
	 */
	private long xrefOffset = -1;
	/**
	 * Built once by getFields and returned unchanged on every later call.
	 */
	private List<FormField> formFields;

	public BaseDocument() {
	}

	public BaseDocument(byte[] source) throws ParseException, PdfException {
		fileBytes = source;
		// read the sections from startxref through /Prev, newest first
		List<PdfDictionary> trailers = new ArrayList<>();
		List<Map<Integer, ObjectRef>> sections = new ArrayList<>();
		HashSet<Long> seen = new HashSet<>();
		// Sections are read newest first. The seen set ends the walk if a /Prev points back to an
		// offset already read, and a missing or non-numeric /Prev ends it too.
		for (long off = findStartXref(); off >= 0 && seen.add(off); ) {
			LinkedHashMap<Integer, ObjectRef> refs = new LinkedHashMap<>();
			PdfDictionary trailer = readXrefSection(off, refs);
			trailer.put("Prop_XRefByteOffset", new PdfInteger((int)off));
			// Only the first section read, the newest, sets the offset that the next update will
			// chain to.
			if (xrefOffset < 0) xrefOffset = off;
			trailers.add(trailer);
			sections.add(refs);
			PdfObject prev = trailer.get("Prev");
			off = prev instanceof PdfNumeric ? ((PdfNumeric)prev).intValue() : -1;
		}
		for (Map<Integer, ObjectRef> refs : sections) {
			for (Map.Entry<Integer, ObjectRef> e : refs.entrySet()) {
				int n = e.getKey();
				while (xrefTable.size() <= n) xrefTable.add(null);
				// Sections are processed newest first and filled slots are skipped, so each number
				// keeps its newest location.
				if (xrefTable.get(n) == null) xrefTable.set(n, new XRefEntry(this, n, e.getValue()));
			}
		}
		// The chain gets its sections oldest first, each with its own entries.
		for (int i = trailers.size() - 1; i >= 0; i--) {
			XrefSection section = xrefChain.addSection(trailers.get(i));
			sections.get(i).forEach(section::addXrefEntry);
		}
		PdfObject encrypt = trailers.get(0).get("Encrypt");
		if (encrypt != null) {
			if (encrypt instanceof ObjectLocation) encryptObjectNumber = encrypt.getObjectNumber();
			PdfObject dict = trailers.get(0).getDirect("Encrypt");
			if (!(dict instanceof PdfDictionary)) throw new PdfException("The Encrypt dictionary cannot be read");
			encryptDict = (PdfDictionary)dict;
			try {
				encryption = new PdfEncryption(this, encryptDict, null);
			} catch (PdfException e) {
				// Error code 1000 means the password was missing or wrong; the document still
				// opens, and later object reads then fail in decryptBytes with the same code.
				if (e.getErrorCode() != 1000) throw e;
				Logger.logWarning("Document opened without its password: " + e.getMessage());
			}
		}
		xrefChain.orderByPrev();
		PdfDictionary latest = xrefChain.getLatestDictionary();
		// When the newest trailer has no /Root, Root, Info, ID and Encrypt are copied in from
		// older trailers, newest first, and a key already present is never overwritten.
		if (!latest.hasKey("Root")) {
			for (PdfDictionary t : trailers) {
				for (String key : new String[] {"Root", "Info", "ID", "Encrypt"}) {
					if (!latest.hasKey(key) && t.hasKey(key)) latest.put(key, t.get(key));
				}
			}
		}
		PdfObject root = latest.get("Root");
		if (root == null) throw new PdfException("The document has no /Root in its trailer");
		// New objects are numbered after both the table and the largest /Size, so they never
		// collide with an existing entry.
		nextNumber = xrefTable.size();
		for (PdfDictionary t : trailers) nextNumber = Math.max(nextNumber, toInt(t.get("Size")));
		objectNumbers.add(root.getObjectNumber());
	}

	private long findStartXref() throws ParseException {
		byte[] key = PdfTokens.STARTXREF_KEYWORD;
		// Searches backwards through the last 4096 bytes, so the last startxref in the file wins;
		// the integer right after it is the offset of the newest section.
		for (int i = fileBytes.length - key.length; i >= Math.max(0, fileBytes.length - 4096); i--) {
			int k = 0;
			while (k < key.length && fileBytes[i + k] == key[k]) k++;
			if (k == key.length) {
				PdfInputStream in = new PdfInputStream(fileBytes);
				in.seekTo(i + k);
				return nextInt(new PdfLexer(in));
			}
		}
		throw new ParseException("No startxref found at the end of the document", 0);
	}

	private static int nextInt(PdfLexer t) throws ParseException {
		String word = nextWord(t);
		try {
			return Integer.parseInt(word);
		} catch (NumberFormatException e) {
			throw new ParseException("Integer expected instead of '" + word + "' at " + t.position, 0);
		}
	}

	private static String nextWord(PdfLexer t) throws ParseException {
		try {
			t.nextToken();
		} catch (IOException e) {
			throw new ParseException("Could not read: " + e.getMessage(), 0);
		}
		// Rejects any token the lexer does not report as a word, such as a delimiter or a string.
		if (t.type != -3) throw new ParseException("Word expected at " + t.position, 0);
		return t.value;
	}

	private PdfDictionary readXrefSection(long off, Map<Integer, ObjectRef> refs) throws ParseException {
		PdfInputStream in = new PdfInputStream(fileBytes);
		in.seekTo(off);
		PdfLexer t = new PdfLexer(in);
		// If the offset does not start with the xref keyword, it is read as an xref stream object
		// instead.
		if (!nextWord(t).equals(new String(PdfTokens.XREF_KEYWORD, StandardCharsets.US_ASCII))) return readXrefStream(off, refs);
		for (String word = nextWord(t); !word.equals(new String(PdfTokens.TRAILER_KEYWORD, StandardCharsets.US_ASCII));
				word = nextWord(t)) {
			int start = Integer.parseInt(word);
			int count = nextInt(t);
			for (int j = 0; j < count; j++) {
				int offset = nextInt(t);
				nextInt(t);
				// Each row is "offset generation n|f". Within one section the first row for a
				// number wins, and free rows become a free reference with offset 0.
				refs.putIfAbsent(start + j, nextWord(t).equals("n") ? new ObjectRef(offset) : new ObjectRef(0, true));
			}
		}
		PdfObject trailer = PdfObject.parse(t, in, this, false, false, false, false);
		if (!(trailer instanceof PdfDictionary)) throw new ParseException("No trailer dictionary at " + off, 0);
		PdfObject stm = ((PdfDictionary)trailer).get("XRefStm");
		if (stm instanceof PdfNumeric) {
			// a hybrid file's table marks the objects of object streams free; its XRefStm gives them
			Map<Integer, ObjectRef> hidden = new LinkedHashMap<>();
			readXrefStream(((PdfNumeric)stm).intValue(), hidden);
			// Keeps the table's entry unless it is free; in that case the location from the stream
			// replaces it.
			hidden.forEach((n, ref) -> refs.merge(n, ref, (table, stream) -> table.isFree() ? stream : table));
		}
		return (PdfDictionary)trailer;
	}

	private PdfDictionary readXrefStream(long off, Map<Integer, ObjectRef> refs) throws ParseException {
		PdfInputStream in = new PdfInputStream(fileBytes);
		in.seekTo(off);
		PdfLexer t = new PdfLexer(in);
		// An xref stream begins like any object, "n g obj", followed by the stream dictionary.
		int n = nextInt(t);
		int g = nextInt(t);
		nextWord(t);
		PdfObject o = PdfObject.parse(t, in, this, true, false, false, false);
		if (!(o instanceof PdfDictionary)) throw new ParseException("No xref stream at " + off, 0);
		PdfDictionary x = (PdfDictionary)o;
		x.updateOffsets(n, g);
		byte[] rows = x.getDecodedStream();
		int[] w = ((PdfArray)x.getDirect("W")).toIntArray();
		PdfObject index = x.getDirect("Index");
		// Without /Index, a single range starting at 0 and covering /Size entries is assumed.
		int[] ranges = index instanceof PdfArray ? ((PdfArray)index).toIntArray() : new int[] {0, x.getIntEntry("Size")};
		int pos = 0;
		for (int i = 0; i + 1 < ranges.length; i += 2) {
			// The check against rows.length stops reading at truncated data instead of running
			// past the array.
			for (int j = 0; j < ranges[i + 1] && rows != null && pos + w[0] + w[1] + w[2] <= rows.length; j++) {
				// A type field of width 0 defaults to type 1. With /W [1 4 2] each row is 7 bytes:
				// type, offset or object stream number, then generation or index.
				long type = w[0] == 0 ? 1 : field(rows, pos, w[0]);
				long f2 = field(rows, pos += w[0], w[1]);
				long f3 = field(rows, pos += w[1], w[2]);
				pos += w[2];
				// Type 0 is free, 1 is at a file offset, and 2 is inside an object stream (stream
				// number f2, position f3). Rows of any other type are skipped.
				ObjectRef ref = type == 0 ? new ObjectRef(0, true) : type == 1 ? new ObjectRef((int)f2)
						: type == 2 ? new ObjectRef((int)f2, (int)f3) : null;
				if (ref != null) refs.putIfAbsent(ranges[i] + j, ref);
			}
		}
		return x;
	}

	private static long field(byte[] rows, int pos, int width) {
		// Reads width bytes as an unsigned big-endian number: bytes 0x01 0x02 with width 2 give
		// 258.
		long v = 0;
		for (int i = 0; i < width; i++) v = v << 8 | rows[pos + i] & 0xFF;
		return v;
	}

	ObjectEntry loadObject(int objNum, ObjectRef ref, boolean cache) throws ParseException {
		// A free reference that is not compressed yields null, as does a missing reference.
		if (ref == null || !ref.isCompressed() && ref.isFree()) return null;
		// The flag is saved and restored in finally, because loadCompressed resolves its object
		// stream through this same method and would otherwise change the caller's state.
		boolean previous = parseEncrypted;
		PdfObject o;
		try {
			if (ref.isCompressed()) {
				// Objects inside an object stream are parsed without decryption, since the
				// containing stream is decrypted as a whole when it is decoded.
				parseEncrypted = false;
				o = loadCompressed(objNum, ref.getStreamNumber(), ref.getIndex());
			} else {
				PdfInputStream in = new PdfInputStream(fileBytes);
				in.seekTo(ref.getOffset());
				PdfLexer t = new PdfLexer(in);
				int n = nextInt(t);
				int g = nextInt(t);
				if (!nextWord(t).equals("obj")) throw new ParseException("No object " + objNum + " at " + ref, 0);
				// Every object of an encrypted file is decrypted except the Encrypt dictionary's
				// own object.
				parseEncrypted = isEncrypted() && n != encryptObjectNumber;
				o = PdfObject.parse(t, in, this, true, false, false, parseEncrypted);
				// The number and generation come from the "n g obj" header in the file, not from
				// the xref entry.
				o.updateOffsets(n, g);
			}
		} finally {
			parseEncrypted = previous;
		}
		if (cache) objectCache.put(objNum, o);
		return new ObjectEntry(o);
	}

	private PdfObject loadCompressed(int objNum, int streamNumber, int index) throws ParseException {
		PdfObject s = resolveObject(streamNumber);
		if (!(s instanceof PdfDictionary)) throw new ParseException("No object stream " + streamNumber, 0);
		PdfDictionary stm = (PdfDictionary)s;
		PdfInputStream in = new PdfInputStream(stm.getDecodedStream());
		PdfLexer t = new PdfLexer(in);
		int offset = 0;
		// The stream starts with pairs of "number offset". Reading index + 1 pairs leaves the
		// offset of the wanted object; for index 2 that is the third pair. The offset counts from
		// /First.
		for (int i = 0; i <= index; i++) {
			nextInt(t);
			offset = nextInt(t);
		}
		in.seekTo(stm.getIntEntry("First") + offset);
		PdfObject o = PdfObject.parse(new PdfLexer(in), in, this, false, false, false, false);
		// Objects in an object stream always have generation 0.
		o.updateOffsets(objNum, 0);
		return o;
	}

	public PdfObject resolveObject(int objNum) throws ParseException {
		PdfObject o = addedObjects.get(objNum);
		if (o == null) o = objectCache.get(objNum);
		if (o == null) {
			XRefEntry entry = getEntry(objNum);
			// Returns null for object numbers that are out of range, absent or free.
			if (entry == null) return null;
			ObjectEntry loaded = loadObject(objNum, entry.getObjectRef(), true);
			o = loaded == null ? null : loaded.getObject();
		}
		return o;
	}

	public PdfObject getObject(int objNum) throws ParseException {
		return resolveObject(objNum);
	}

	public PdfObject resolve(int objectNumber) throws ParseException {
		return resolveObject(objectNumber);
	}

	public XRefEntry getEntry(int objNum) {
		if (objNum < 0 || objNum >= xrefTable.size()) return null;
		XRefEntry entry = xrefTable.get(objNum);
		// A free entry counts as absent unless it is marked compressed.
		return entry == null || !entry.getObjectRef().isCompressed() && entry.getObjectRef().isFree() ? null : entry;
	}

	public int getEntryCount() {
		return xrefTable.size();
	}

	/**
	 * Forces the next resolveObject to read the object from the file again.
	 */
	public void removeCachedObject(int objNum) {
		objectCache.remove(objNum);
	}

	boolean isParseEncrypted() {
		return parseEncrypted;
	}

	public void assignObjectNumber(PdfObject o) {
		// New objects always get generation 0, and numbers are never reused.
		int n = nextNumber++;
		o.updateOffsets(n, 0);
		objectNumbers.add(n);
	}

	public ObjectLocation addObject(PdfObject o) {
		// Only an object without a number (number 0) gets a new one; an object that keeps its
		// number replaces the file's object in later lookups.
		if (o.getObjectNumber() == 0) {
			assignObjectNumber(o);
		}
		addedObjects.put(o.getObjectNumber(), o);
		return o.toReference();
	}

	public void setTrailer(PdfDictionary t) {
		xrefChain.addSection(t);
	}

	public int toInt(PdfObject o) {
		try {
			// A reference is resolved first. A value that is unreadable or not numeric gives 0.
			if (o instanceof ObjectLocation) o = resolveObject(o.getObjectNumber());
		} catch (ParseException e) {
			Logger.logThrowable(e);
			return 0;
		}
		return o instanceof PdfNumeric ? ((PdfNumeric)o).intValue() : 0;
	}

	PdfEncryption getEncryption() {
		return encryption;
	}

	public boolean isEncrypted() {
		return encryptDict != null;
	}

	public boolean isEncryptionEnabled() {
		return isEncrypted();
	}

	public boolean isMetadataEncrypted() {
		return encryption == null || encryption.isMetadataEncrypted();
	}

	public byte[] decryptBytes(byte[] d, int num, int gen) throws ParseException {
		if (encryption == null) {
			// An encrypted file with no usable decryption fails with code 1000, the code the
			// constructor tolerates at open.
			if (isEncrypted()) throw new ParseException("Cannot decrypt object " + num + ": missing or wrong password", 1000);
			return d;
		}
		return encryption.decrypt(d, num, gen);
	}

	public byte[] encryptBytes(byte[] d, int num, int gen, boolean isString) throws ParseException {
		return encryption == null ? d : encryption.encrypt(d, num, gen, isString);
	}

	public byte[] getId() {
		PdfObject id = xrefChain.getLatestDictionary().get("ID");
		// Returns the raw bytes of the first /ID element of the newest trailer, or null when that
		// element is missing or not a string.
		if (id instanceof PdfArray && ((PdfArray)id).size() > 0 && ((PdfArray)id).get(0) instanceof PdfStream) {
			return ((PdfStream)((PdfArray)id).get(0)).getRawBytes();
		}
		return null;
	}

	public boolean isWriteEncrypted() {
		return isEncrypted();
	}

	public byte[] writeUpdate(LinkedHashMap<Integer, ObjectEntry> entries, PdfDictionary trailer, ObjectLocation rootRef,
			int xrefFormat, int newRootNo, boolean encrypt) throws IOException, ParseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean read = fileBytes != null;
		if (read) {
			out.write(fileBytes);
			// A newline is added when needed so the first appended "obj" line starts on its own
			// line.
			if (fileBytes.length > 0 && fileBytes[fileBytes.length - 1] != '\n' && fileBytes[fileBytes.length - 1] != '\r') {
				out.write('\n');
			}
		} else {
			out.write("%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		TreeMap<Integer, PdfObject> objects = new TreeMap<>();
		// For a new document every added object is written; when updating a file, only the given
		// entries are written.
		if (!read) objects.putAll(addedObjects);
		for (Map.Entry<Integer, ObjectEntry> e : entries.entrySet()) objects.put(e.getKey(), e.getValue().getObject());
		// object number -> {offset, generation}; a new document lists the free object 0
		TreeMap<Integer, long[]> offsets = new TreeMap<>();
		// Object 0 heads the free list with generation 65535 and appears only in a new document's
		// table.
		if (!read) offsets.put(0, new long[] {0, 65535});
		for (Map.Entry<Integer, PdfObject> e : objects.entrySet()) {
			int gen = e.getValue().getGeneration();
			offsets.put(e.getKey(), new long[] {out.size(), gen});
			out.write((e.getKey() + " " + gen + " obj\n").getBytes(StandardCharsets.US_ASCII));
			e.getValue().writeTo(out, encrypt ? encryption : null);
			out.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
		}
		PdfDictionary t = new PdfDictionary(this);
		for (String key : new String[] {"Info", "ID", "Encrypt"}) {
			if (trailer.get(key) != null) t.put(key, trailer.get(key));
		}
		// Root points to newRootNo but keeps the generation of rootRef.
		t.put("Root", new ObjectLocation(newRootNo, rootRef.getGeneration()));
		// /Size is one past the highest number in use, and never below nextNumber.
		int size = Math.max(nextNumber, objects.isEmpty() ? 1 : objects.lastKey() + 1);
		if (read) t.put("Prev", new PdfInteger((int)xrefOffset));
		long xrefPos = out.size();
		if (xrefFormat != 0) {
			// An xref stream is itself an object: it takes number size and its own offset is
			// listed, which raises /Size by one.
			offsets.put(size, new long[] {xrefPos, 0});
			nextNumber = Math.max(nextNumber, ++size);
		}
		t.put("Size", new PdfInteger(size));
		List<Integer> numbers = new ArrayList<>(offsets.keySet());
		PdfArray index = new PdfArray();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (int i = 0, j; i < numbers.size(); i = j + 1) {
			// Groups consecutive numbers into subsections. For numbers 0, 5, 6, 7 and 10, /Index
			// becomes [0 1 5 3 10 1].
			for (j = i; j + 1 < numbers.size() && numbers.get(j + 1) == numbers.get(j) + 1; j++) {
			}
			index.add(new PdfInteger(numbers.get(i)));
			index.add(new PdfInteger(j - i + 1));
			if (xrefFormat == 0) table.write((numbers.get(i) + " " + (j - i + 1) + "\n").getBytes(StandardCharsets.US_ASCII));
			for (int k = i; k <= j; k++) {
				long[] v = offsets.get(numbers.get(k));
				// Only object 0 is written as free; every other number is written as in use.
				boolean free = numbers.get(k) == 0;
				if (xrefFormat == 0) {
					// Classic rows are exactly 20 bytes, ending in "\r\n", as the PDF table format
					// requires.
					table.write(String.format("%010d %05d %s\r\n", v[0], v[1], free ? "f" : "n").getBytes(StandardCharsets.US_ASCII));
				} else {
					// Rows follow /W [1 4 2]: type, a 4-byte big-endian offset and a 2-byte
					// generation.
					table.write(new byte[] {(byte)(free ? 0 : 1), (byte)(v[0] >> 24), (byte)(v[0] >> 16), (byte)(v[0] >> 8),
							(byte)v[0], (byte)(v[1] >> 8), (byte)v[1]});
				}
			}
		}
		if (xrefFormat == 0) {
			out.write("xref\n".getBytes(StandardCharsets.US_ASCII));
			table.writeTo(out);
			out.write("trailer\n".getBytes(StandardCharsets.US_ASCII));
			t.writeTo(out, null);
			out.write('\n');
		} else {
			t.put("Type", new PdfName("/XRef"));
			t.put("W", new PdfArray(1, 4, 2));
			t.put("Index", index);
			t.setData(table.toByteArray(), true);
			// The stream takes number size - 1, which is the number given to it in offsets above.
			out.write((size - 1 + " 0 obj\n").getBytes(StandardCharsets.US_ASCII));
			t.writeTo(out, null);
			out.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
		}
		out.write(("startxref\n" + xrefPos + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
		// The updated file becomes the base, so a second writeUpdate appends to it and uses this
		// section as /Prev.
		fileBytes = out.toByteArray();
		xrefOffset = xrefPos;
		return fileBytes;
	}

	@Override
	public String getProducer() {
		try {
			PdfObject info = xrefChain.getLatestDictionary().getDirect("Info");
			if (info instanceof PdfDictionary) {
				PdfObject producer = ((PdfDictionary)info).getDirect("Producer");
				// Returns the /Producer string of the newest Info dictionary, or null if there is
				// none or it cannot be read.
				if (producer instanceof PdfStream) return ((PdfStream)producer).getString();
			}
		} catch (ParseException e) {
			Logger.logThrowable(e);
		}
		return null;
	}

	@Override
	public void setPassword(String password) {
		if (encryptDict == null) return;
		try {
			// A wrong password leaves encryption null, so later reads of encrypted objects fail
			// with code 1000.
			encryption = new PdfEncryption(this, encryptDict, password);
		} catch (ParseException | PdfException e) {
			encryption = null;
			Logger.logThrowableWithMessage(e, "Cannot use the password: " + e.getMessage());
		}
		// Cached objects may have been parsed with the old decryption state, so they are dropped.
		objectCache.clear();
	}

	@Override
	public int getPermissions() {
		// -1 means the document has no Encrypt dictionary.
		return encryptDict == null ? -1 : encryptDict.getPermissions();
	}

	@Override
	public byte[] toBytes() throws ParseException, IOException {
		return fileBytes;
	}

	@Override
	public void finish() {
		objectCache.clear();
		xrefChain.clear();
	}

	/**
	 * Depth-first walk of /AcroForm /Fields that keeps document order. A node whose kids carry /T
	 * is a non-terminal node: its kids go to the front of the queue and the node itself is not
	 * listed.
	 */
	public List<FormField> getFields() throws ParseException {
		if (formFields != null) {
			return formFields;
		}
		List<FormField> fields = new ArrayList<>();
		PdfDictionary root = (PdfDictionary) xrefChain.getLatestDictionary().getDirect("Root");
		PdfDictionary acroForm = root.getTyped("AcroForm", PdfDictionary.class);
		PdfArray array = (acroForm == null) ? null : acroForm.getTyped("Fields", PdfArray.class);
		List<PdfObject> todo = new ArrayList<>();
		if (array != null) {
			array.forEach(todo::add);
		}
		while (!todo.isEmpty()) {
			PdfObject o = todo.remove(0);
			PdfDictionary dict = (PdfDictionary) (o instanceof ObjectLocation ? resolveObject(o.getObjectNumber()) : o);
			List<PdfDictionary> kids = new ArrayList<>();
			PdfArray kidArray = dict.getTyped("Kids", PdfArray.class);
			if (kidArray != null) {
				for (PdfObject k : kidArray) {
					kids.add((PdfDictionary) (k instanceof ObjectLocation ? resolveObject(k.getObjectNumber()) : k));
				}
			}
			if (kids.stream().anyMatch(k -> k.hasKey("T"))) {
				// hierarchy node: its kids are fields
				todo.addAll(0, kids);
				continue;
			}
			PdfObject ft = null;
			// /FT can be inherited, so the lookup climbs /Parent until a value is found.
			for (PdfDictionary p = dict; p != null && ft == null; p = p.getTyped("Parent", PdfDictionary.class)) {
				ft = p.getDirect("FT");
			}
			if (ft != null && ft.isName("Btn")) {
				// A button field and each of its kids are all listed, so a button group with two
				// widget kids gives three entries.
				fields.add(PdfFormField.create(dict));
				for (PdfDictionary kid : kids) {
					fields.add(PdfFormField.create(kid));
				}
			} else if (ft != null && ft.isName("Tx")) {
				fields.add(new TextFormField(dict));
			} else if (ft != null && ft.isName("Sig")) {
				fields.add(new PdfSignatureField(dict));
			} else {
				fields.add(new FormField(dict));
			}
		}
		formFields = fields;
		return fields;
	}

	public PdfDictionary getFieldDict(String name) throws ParseException {
		// Returns the first field in walk order whose name matches, or null if there is none.
		for (FormField field : getFields()) {
			if (name.equals(field.getName())) {
				return field.getDictionary();
			}
		}
		return null;
	}

	public PageBounds getPageBounds(SignatureSettings s) throws ParseException {
		// pos[0] is the page index, and a negative value counts from the end; pos[1] and pos[2]
		// place the box vertically and horizontally as percentages of the free space.
		int[] pos = s.getPageAndPosition();
		PdfDictionary root = (PdfDictionary) xrefChain.getLatestDictionary().getDirect("Root");
		// count the pages of the page tree (its /Count values may already be changed for an appended page)
		int count = 0;
		List<PdfObject> todo = new ArrayList<>();
		todo.add(root.get("Pages"));
		while (!todo.isEmpty()) {
			PdfObject o = todo.remove(0);
			PdfDictionary node = (PdfDictionary) (o instanceof ObjectLocation ? resolveObject(o.getObjectNumber()) : o);
			PdfArray kids = node.getTyped("Kids", PdfArray.class);
			// Only /Pages nodes with /Kids are expanded; every other node counts as one page.
			if (node.isType("Pages") && kids != null) {
				kids.forEach(todo::add);
			} else {
				count++;
			}
		}
		// The index is clamped to the pages that exist. With 5 pages, -1 gives 4 and 9 gives 4.
		int idx = Math.max(0, Math.min(pos[0] < 0 ? count + pos[0] : pos[0], count - 1));
		XRefEntry page = getPage(idx);
		float[] box = mediaBox(page);
		float w = s.getWidth(), h = s.getHeight();
		// Example: box 0 0 595 842, width 200, pos[2] 50 gives x1 = (595 - 200) × 50 / 100 =
		// 197.5.
		float x1 = box[0] + (box[2] - box[0] - w) * pos[2] / 100;
		float y1 = box[1] + (box[3] - box[1] - h) * pos[1] / 100;
		return new PageBounds(page, x1, y1, x1 + w, y1 + h, idx);
	}

	// the page's /MediaBox, inherited through /Parent, default A4
	private static float[] mediaBox(XRefEntry page) throws ParseException {
		// The nearest /MediaBox wins, starting with the page itself.
		for (PdfDictionary p = page.getDictionary(); p != null; p = p.getTyped("Parent", PdfDictionary.class)) {
			PdfArray mediaBox = p.getTyped("MediaBox", PdfArray.class);
			if (mediaBox != null) {
				return mediaBox.toFloatArray();
			}
		}
		return new float[] { 0, 0, 595, 842 };
	}

	/**
	 * Kids are put at the front of the queue, so leaves are counted in page order. An index past
	 * the end throws, with the number of pages found in the message.
	 */
	public XRefEntry getPage(int index) throws ParseException {
		PdfDictionary root = (PdfDictionary) xrefChain.getLatestDictionary().getDirect("Root");
		List<PdfObject> todo = new ArrayList<>();
		todo.add(root.get("Pages"));
		int n = 0;
		while (!todo.isEmpty()) {
			PdfObject o = todo.remove(0);
			PdfDictionary node = (PdfDictionary) (o instanceof ObjectLocation ? resolveObject(o.getObjectNumber()) : o);
			PdfArray kids = node.getTyped("Kids", PdfArray.class);
			if (node.isType("Pages") && kids != null) {
				List<PdfObject> list = new ArrayList<>();
				kids.forEach(list::add);
				todo.addAll(0, list);
			} else if (n++ == index) {
				return getEntry(node.getObjectNumber());
			}
		}
		throw new ParseException("Page index " + index + " is out of range (" + n + " pages)", index);
	}

	public BaseDocument open(PdfSource source) throws IOException {
		try {
			// Builds a blank one-page file with 5 objects. It uses the size of the source's first
			// page when the source is a BaseDocument, and A4 otherwise.
			float[] box = (source instanceof BaseDocument) ? mediaBox(((BaseDocument) source).getPage(0)) : new float[] { 0, 0, 595, 842 };
			String[] objects = {
				"<</Type/Catalog/Pages 2 0 R>>",
				"<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[" + box[0] + " " + box[1] + " " + box[2] + " " + box[3] + "]/Resources 4 0 R/Contents 5 0 R>>",
				"<<>>",
				"<</Length 3>>stream\nq Q\nendstream" };
			StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
			StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f\r\n");
			for (int i = 0; i < objects.length; i++) {
				// Offsets come from the text length, which equals the byte count because every
				// character is ASCII.
				xref.append(String.format("%010d 00000 n\r\n", pdf.length()));
				pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
			}
			int start = pdf.length();
			pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
			return new PdfDocument(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (ParseException | PdfException ex) {
			throw new IOException("Cannot open a blank page document: " + ex.getMessage(), ex);
		}
	}

	public String getFileName() {
		return null;
	}

	public void createAppearance(ObjectWriter stamper, PdfDictionary pageDict, PdfDictionary resDict, PdfArray annotArray,
			PdfArray pendingFields, int sigObjectNumber, int digestOID, PdfDictionary formFieldDict, SignatureSettings s,
			Date signDate) throws ParseException, IOException {
		PdfArray rect;
		// The rectangle comes from an existing field, or is all zeros for an invisible signature,
		// or is placed on the page by getPageBounds.
		if (formFieldDict != null && formFieldDict.getDirect("Rect") instanceof PdfArray) {
			rect = (PdfArray) formFieldDict.getDirect("Rect");
		} else if (s.isInvisibleSignature()) {
			rect = new PdfArray(0, 0, 0, 0);
		} else {
			PageBounds bounds = getPageBounds(s);
			rect = new PdfArray(bounds.minX(), bounds.minY(), bounds.maxX(), bounds.maxY());
		}

		PdfDictionary apDict = null;
		if (!s.isInvisibleSignature()) {
			float[] r = rect.toFloatArray();
			// Abs allows for a /Rect whose corners are given in reverse order.
			float w = Math.abs(r[2] - r[0]), h = Math.abs(r[3] - r[1]);
			PdfDictionary fonts = new PdfDictionary(this);
			fonts.put("Helv", FontHelper.createHelveticaFont("Helv", this));
			PdfDictionary resources = new PdfDictionary(this);
			resources.put("Font", fonts);
			PdfDictionary ap = new PdfDictionary(this);
			ap.put("Type", new PdfName("/XObject"));
			ap.put("Subtype", new PdfName("/Form"));
			ap.put("BBox", new PdfArray(0, 0, w, h));
			ap.put("Resources", resources);

			StringBuilder c = new StringBuilder();
			float[] bg = s.getBackgroundColor();
			if (bg != null && s.isShowBackground()) {
				c.append(bg[0] + " " + bg[1] + " " + bg[2] + " rg 0 0 " + w + " " + h + " re f\n");
			}
			if (s.isDrawFrame()) {
				// The border is always at least 1 unit wide.
				c.append(Math.max(1, s.getBorderWidth()) + " w 0 0 " + w + " " + h + " re S\n");
			}
			float[] tc = (s.getTextColor() != null) ? s.getTextColor() : SignatureSettings.BLACK;
			c.append(tc[0] + " " + tc[1] + " " + tc[2] + " rg\n");
			if (s.isShowText()) {
				List<String> lines = new ArrayList<>();
				lines.add(s.getDescription());
				if (s.isShowReason() && !StringUtil.isEmpty(s.getReason())) {
					lines.add("Reason: " + s.getReason());
				}
				if (!StringUtil.isEmpty(s.getLocation())) {
					lines.add("Location: " + s.getLocation());
				}
				if (signDate != null) {
					lines.add("Date: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signDate));
				}
				List<TextAppearance> texts = new ArrayList<>();
				for (String line : lines) {
					// Each line is wrapped to the box width minus a 2-unit margin on each side.
					TextUtils.addLines(line, (int) (w - 4), s.getFontSize(), "Helv", true, texts);
				}
				// The first baseline sits one font size below a 2-unit top margin. Each following
				// line is one line height lower, and lines that would fall below 0 are dropped.
				float y = h - 2 - s.getFontSize();
				for (int i = 0; i < texts.size() && y >= 0; i++, y -= s.getLineHeight()) {
					// Text is written as a hex string in windows-1252 for the Helv font.
					c.append("BT /Helv " + texts.get(i).getSize() + " Tf 2 " + y + " Td <" + HexUtils.encode(texts.get(i).getText().getBytes(java.nio.charset.Charset.forName("windows-1252"))) + "> Tj ET\n");
				}
			}
			ap.setData(c.toString().getBytes(StandardCharsets.ISO_8859_1), true);
			stamper.addObject(ap, true);
			apDict = new PdfDictionary(this);
			apDict.put("N", ap.toReference());
		}

		ObjectLocation sigRef = stamper.getObject(sigObjectNumber).toReference();
		// An existing field only gets /AP and /V and is put in the pending fields; no new widget
		// is made.
		if (formFieldDict != null) {
			stamper.addObject(formFieldDict);
			if (apDict != null) {
				formFieldDict.put("AP", apDict);
			}
			formFieldDict.put("V", sigRef);
			pendingFields.add(formFieldDict.toReference());
			return;
		}

		String name = s.getFontName();
		// Without a name from getFontName, the first free "SignatureN" is used: "Signature3" when
		// 1 and 2 exist.
		if (StringUtil.isEmpty(name)) {
			int n = 1;
			while (getFieldDict("Signature" + n) != null) {
				n++;
			}
			name = "Signature" + n;
		}
		PdfDictionary widget = new PdfDictionary(this);
		widget.put("Type", new PdfName("/Annot"));
		widget.put("Subtype", new PdfName("/Widget"));
		widget.put("FT", new PdfName("/Sig"));
		widget.put("F", new PdfInteger(4));
		widget.put("T", new PdfStream(name));
		widget.put("Rect", rect);
		widget.put("P", pageDict.toReference());
		widget.put("V", sigRef);
		if (apDict != null) {
			widget.put("AP", apDict);
		}
		stamper.addObject(widget, true);
		ObjectLocation ref = widget.toReference();
		// A page without /Annots gets a new array, so the widget can be added to it.
		if (annotArray == null) {
			annotArray = new PdfArray();
			pageDict.put("Annots", annotArray);
		}
		annotArray.add(ref);
		pendingFields.add(ref);
	}
}
