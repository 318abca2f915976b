/*
 * Holds a PDF dictionary as a map from bare key names to PdfObject values, and can also carry
 * stream bytes. The tokenizer constructor reads key/value pairs until the closing token. If asked,
 * it then looks for a stream keyword and reads the stream. Most streams are copied into rawData.
 * An Image subtype that has a Length is kept only as a ByteRange into the document's file bytes,
 * to be loaded later. Reads go through getRawBytes, getDecryptedData and getDecodedStream, each
 * building on the one before; the last caches its result. setDataAndEncode replaces the stream and
 * rewrites Length, and writeTo serializes entries and stream, encrypting or decrypting to suit the
 * target.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfDictionary extends PdfObject {
	
    /**
     * Keys are looked up as bare names such as Length or Filter; writeTo and writeEntries put
     * NAME_PREFIX before each key when serializing. release sets this map to null.
     */
    private HashMap<String, PdfObject> entries;
    /**
     * Stream bytes as stored, which may still be compressed or encrypted; null when there is no
     * stream or while a deferred stream has not yet been loaded.
     */
    private byte[] rawData;
    /**
     * Cache for getDecodedStream; setDataAndEncode and release clear it so stale output is not
     * returned.
     */
    private byte[] decodedData;
    /**
     * Tells whether rawData still holds bytes encrypted with the document's key; getDecryptedData
     * and writeTo choose their path from it.
     */
    protected boolean encrypted;
    /**
     * True when the stream bytes are only referenced by streamRef within document.fileBytes rather
     * than copied; checks pair it with streamRef != null because loading nulls streamRef.
     */
    private boolean deferredStream;
    protected BaseDocument document;
    /**
     * Start and end offsets of a deferred stream in the file; set to null once loadStreamData or
     * decryptData has copied the bytes.
     */
    private ByteRange streamRef;

    /**
     * The document is used later to resolve indirect entries, to encrypt and decrypt, and to read
     * deferred stream bytes.
     */
    public PdfDictionary(final BaseDocument doc) {
        document = doc;
        entries = new HashMap<>();
    }

    /**
     * Never throws: on a ParseException from setData the error is logged and the given bytes are
     * kept as rawData unchanged.
     */
    public PdfDictionary(final BaseDocument doc, final byte[] data, final boolean compressed) {
        this(doc);
        try {
            setData(data, compressed);
        } catch (ParseException e) {
            Logger.logErrorWithVersion("error assigning stream content: " + e.getMessage());
            rawData = data;
        }
    }

    /**
     * Expects the tokenizer to sit just after the opening token. With readStreamData set, a
     * following stream and its endstream keyword are also consumed; otherwise input is rewound to
     * the first non-blank byte after the dictionary.
     */
    public PdfDictionary(final PdfLexer tokenizer, PdfInputStream input,
            BaseDocument doc, boolean readStreamData, boolean encrypted) throws ParseException {
        this(doc);
        this.encrypted = encrypted;
        int length;
        deferredStream = false;
        while (true) {
            try {
                // Each pass fetches one token to test for the closing token before parsing a key.
                tokenizer.nextToken();
            } catch (IOException e) {
                Logger.logThrowable(e);
                throw new ParseException(
                        "Could not get the next token in dictionary: " + e.getMessage(), 0);
            }
            // A type-62 token begins the close. The next token is fetched here, and the check
            // after the loop throws unless it is type 62 as well.
            if (tokenizer.type == 62) {
                try {
                    tokenizer.nextToken();
                    break;
                } catch (IOException e) {
                    Logger.logThrowable(e);
                    throw new ParseException(
                            "Could not get the second '>' in dictionary: " + e.getMessage(), 0);
                }
            } else {
                // Not a close, so the token is pushed back and PdfObject.parse reads it as the
                // start of the key.
                tokenizer.pushBack();
                PdfObject key = PdfObject.parse(
                        tokenizer, input, doc, false, false, false, encrypted);
                if (!(key instanceof PdfName)) {
                    // err is passed as the ParseException error offset; it becomes 23000 only when
                    // a Contents entry has already been parsed and is not a PdfString.
                    int err = 0;
                    if (entries.get("Contents") != null
                            && !(entries.get("Contents") instanceof PdfString)) {
                        err = 23000;
                    }
                    throw new ParseException(
                            "Name in dictionary is not of type name, but " + key.getClass()
                                    .getName(), err);
                }
                String keyString = ((PdfName)key).getName();
                // Values under O, OE, U or UE are parsed with the isHash argument set; every other
                // value is parsed with it clear.
                boolean isHash = keyString.equals("O") || keyString.equals("OE") || keyString
                        .equals("U") || keyString.equals("UE");
                PdfObject value = PdfObject
                        .parse(tokenizer, input, doc, false, false, isHash, encrypted);
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                entries.put(keyString, value);
            }
        }
        if (tokenizer.type != 62) {
            throw new ParseException("PDF tokenizer found type " + tokenizer.type + " instead of the"
                    + " the second '>' in dictionary.", 0);
        } else {
            // Subtype is resolved but Length is only tested for presence. An Image with any Length
            // makes the stream deferred: only offsets are recorded instead of copying bytes.
            PdfObject imgType = getDirect("Subtype");
            if (imgType != null && imgType.isName("Image") && get("Length") != null) {
                deferredStream = true;
                streamRef = new ByteRange();
            }
            if (readStreamData) {
                boolean streamFound = false;
                try {
                    boolean keywordStart = false;
                    // skip whitespace up to the first non-blank character
                    do {
                        // Marking before each byte lets the reset near the end return to the first
                        // non-blank byte when no stream is stored.
                        input.mark(1);
                        int c = input.read();
                        // The keyword's first byte stops the scan with keywordStart set. End of
                        // input, or any byte above 32 other than that one, stops it without; bytes
                        // 0 to 32 are skipped.
                        if (c == 115) {
                            keywordStart = true;
                            break;
                        }
                        if (c < 0 || c > 32) break;
                    } while (true);
                    // The rest of the keyword is matched byte by byte; && stops reading at the
                    // first mismatch, and the mark then still points at the keyword's first byte.
                    if (keywordStart && 116 == input.read() && 114 == input.read() &&
                            101 == input.read() &&
                        97 == input.read() && 109 == input.read()) {
                        // After the keyword, either the pair 13 10 or a lone 10 is consumed. For a
                        // lone 13 or any other byte, reset rewinds to the mark, so those bytes are
                        // read as stream data.
                        input.mark(2);
                        int c = input.read();
                        if (c == 13) {
                            int c2 = input.read();
                            if (c2 != 10) {
                                input.reset();
                            }
                        } else if (c != 10) {
                            input.reset();
                        }
                        streamFound = true;
                        // A deferred stream starts right after the line end skipped above.
                        if (deferredStream) {
                            streamRef.setStart(input.getOffset());
                        }
                    }
                } catch (Exception e) {
                    Logger.logThrowable(e);
                    throw new ParseException("Could not read the stream token after dictionary: "
                            + e.getMessage(), 0);
                }
                if (streamFound) {
                    // A missing Length is fatal once a stream keyword has been found.
                    PdfObject o = entries.get("Length");
                    if (null == o) {
                        throw new ParseException(
                                "There is no Length entry in dictionary for streamlength.", 0);
                    }
                    // An indirect Length is resolved through doc; if it resolves to null, length
                    // becomes 0.
                    PdfInteger lengthInt = o instanceof ObjectLocation ? (PdfInteger)doc.resolveObject(
                            o.getObjectNumber()) : (PdfInteger)o;
                    boolean allowShortEndToken = false;
                    length = lengthInt != null ? lengthInt.intValue() : 0;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream(length);
                    try {
                        byte[] endStreamBytes = {'e','n','d','s','t','r','e','a','m'};
                        boolean doNext = false;
                        int idx = 0;
                        // If the position is already at or past getStreamStart() + length, the
                        // declared Length is used directly: that many bytes are read, or skipped
                        // for a deferred stream, before endstream is searched for. Otherwise the
                        // data is measured by scanning for endstream.
                        boolean lengthOK = input.getCurrentPosition()
                                < input.getStreamStart() + length;
                        boolean found = false;
                        int stretch = 0;
                        byte[] rawBytes = null;
                        if (!lengthOK) {
                            if (deferredStream) {
                                // For a deferred stream the declared bytes are skipped and the end
                                // offset recorded without copying.
                                input.seekTo(input.getStreamStart() + length);
                                streamRef.setEnd(input.getOffset());
                            } else {
                                rawBytes = new byte[length];
                                input.read(rawBytes);
                                bout.write(rawBytes);
                                // stretch counts every byte consumed, here the declared length,
                                // and below each scanned byte including the keyword's own.
                                stretch += length;
                                rawBytes = null;
                            }
                            // The mark limit equals the keyword length, so reset can still return
                            // once a full match has been read.
                            input.mark((endStreamBytes).length);
                        }
                        // The scan matches bytes against endStreamBytes. On a full match, reset
                        // rewinds to the mark set before the keyword's first byte, so the
                        // tokenizer then reads endstream as a token.
                        while (!found) {
                            int c = input.read();
                            if (c < 0) throw new IOException("endstream not found");
                            if (c == endStreamBytes[idx]) {
                                doNext = true;
                                ++idx;
                                if (idx == (endStreamBytes).length) {
                                    input.reset();
                                    found = true;
                                }
                            } else {
                                // A partial match that breaks appends its matched prefix to bout.
                                // In the length-read case extra bytes are cut off by the
                                // truncation below; in the scanning case bout is rebuilt from
                                // rawBytes.
                                if (doNext) {
                                    for (int i = 0; i < idx; i++)
                                        bout.write(endStreamBytes[i]);
                                    doNext = false;
                                }
                                input.mark((endStreamBytes).length);
                                idx = 0;
                            }
                            ++stretch;
                        }
                        if (lengthOK) {
                            // Example: 100 data bytes followed by the keyword give stretch 109, so
                            // length is 100.
                            length = stretch - (endStreamBytes).length;
                            if (!deferredStream) {
                                input.mark(0);
                                // After the reset the offset is at the keyword, so subtracting
                                // stretch and adding the keyword length lands on the first data
                                // byte (offset S+100 − 109 + 9 = S). reset then returns to the
                                // keyword.
                                input.seekTo(input.getOffset() - stretch + (endStreamBytes).length);
                                rawBytes = new byte[length];
                                input.readFully(rawBytes);
                                input.reset();
                                // Trailing 10 or 13 bytes are dropped from length only while it is
                                // above the declared Length, so line ends before endstream are not
                                // counted as data unless Length covers them.
                                for (; length > lengthInt.intValue() && (rawBytes[length - 1] == 10 || rawBytes[length - 1] == 13);
                                        --length) {
                                }
                                bout.reset();
                                bout.write(rawBytes);
                                rawBytes = null;
                            } else {
                                // A deferred stream ends where the endstream keyword begins.
                                streamRef.setEnd(input.getOffset());
                            }
                        }
                    } catch (Exception e) {
                        Logger.logThrowable(e);
                        throw new ParseException(
                                "Could not read stream data, len=" + length + ": " + e.getMessage(),
                                0);
                    }
                    if (!deferredStream) {
                        rawData = bout.toByteArray();
                        // bout can hold more than length bytes, from rawBytes or from prefix
                        // writes; only the first length bytes are kept, and only when length is
                        // above 1.
                        if (rawData.length > length && length > 1) {
                            byte[] before = rawData;
                            rawData = new byte[length];
                            System.arraycopy(before, 0, rawData, 0, length);
                        }
                    }
                    bout = null;
                    try {
                        // The token after the data must be the endstream keyword, read as a type
                        // -3 token.
                        tokenizer.nextToken();
                    } catch (IOException e) {
                        Logger.logThrowable(e);
                        throw new ParseException("Could not get the endstream: " + e.getMessage(), 0);
                    }
                    if (tokenizer.type != -3) {
                        throw new ParseException("endstream is of type pdfObjTokenizer.ttype", 0);
                    }
                    if (!tokenizer.value.equals("endstream")) {
                        if (allowShortEndToken) {
                            if (!tokenizer.value.equals("ndstream")) {
                                throw new ParseException(
                                        "Found \"" + tokenizer.value + "\" instead of endstream.",
                                        0);
                            }
                        } else {
                            throw new ParseException(
                                    "Found \"" + tokenizer.value + "\" instead of endstream.", 0);
                        }
                    }
                }
                // No stream bytes were stored, so input is rewound to the mark and the bytes read
                // while looking for the keyword can be read again.
                if (rawData == null && !deferredStream) {
                    try {
                        input.reset();
                    } catch (Exception e) {
                        throw new ParseException("Stream.reset() failed in PDF dict.", 0);
                    }
                } else if (!streamFound && deferredStream) {
                    deferredStream = false;
                    try {
                        input.reset();
                    } catch (Exception e) {
                        throw new ParseException("Stream.reset() failed in PDF dict.", 0);
                    }
                }
            }
        }
    }

    /**
     * Each value is converted with its toString; an empty map is returned after release has nulled
     * the entries.
     */
    public Map<String, String> toStringMap() {
        HashMap<String, String> strObjects = new HashMap<>();
        if (entries != null) {
            Iterator it = keyIterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                strObjects.put(key, entries.get(key).toString());
            }
        }
        return strObjects;
    }

    /**
     * Returns the live map; entries added through it skip the offset stamping done by put.
     */
    public Map<String, PdfObject> getEntries() {
        return entries;
    }

    public PdfObject get(String key) {
        return entries.get(key);
    }

    /**
     * A snapshot of the keys; later changes to the dictionary do not affect it.
     */
    public List<String> keyList() {
        return new ArrayList<>(entries.keySet());
    }

    /**
     * Resolves one level of indirection through the document; a missing key gives null.
     */
    public PdfObject getDirect(String key) throws ParseException {
        PdfObject obj = get(key);
        if (obj instanceof ObjectLocation) {
            return document.resolveObject(obj.getObjectNumber());
        } else {
            return obj;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends PdfObject> T getTyped(String key, Class<T> cls) throws ParseException {
        PdfObject obj = getDirect(key);
        if (cls.isInstance(obj)) {
            return (T) obj;
        } else {
            return null;
        }
    }

    /**
     * Like getDirect, but indirect values are resolved through the given writer instead of the
     * document.
     */
    public PdfObject getResolved(ObjectWriter writer, String key) throws ParseException {
        PdfObject obj = get(key);
        if (obj instanceof ObjectLocation) {
            return writer.resolveObject(obj.getObjectNumber());
        } else {
            return obj;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends PdfObject> T getResolvedTyped(ObjectWriter writer, String key, Class<T> cls)
            throws ParseException {
        PdfObject obj = getResolved(writer, key);
        if (cls.isInstance(obj)) {
            return (T) obj;
        } else {
            return null;
        }
    }

    public PdfObject remove(String key) {
        return entries.remove(key);
    }

    public int size() {
        return entries.size();
    }

    public Iterator<String> keyIterator() {
        return entries.keySet().iterator();
    }

    /**
     * Equal when sizes match, every key of the other maps to an equal value here, and
     * ByteArrayUtil reports equal rawData. Stream offsets, encryption flags and decoded data are
     * not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (object instanceof PdfDictionary) {
            PdfDictionary other = (PdfDictionary)object;
            if (other.size() != size()) return false;
            Iterator it = other.keyIterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                if (!other.get(key).equals(get(key))) return false;
            }
            if (!ByteArrayUtil.areEqual(other.rawData, rawData)) return false;
            return true;
        } else return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public PdfObject put(String key, PdfObject value) {
        // Values other than indirect references are stamped with this dictionary's object and
        // generation numbers; a null value fails the instanceof test and is stored without
        // stamping.
        if (!(value instanceof ObjectLocation) && value instanceof PdfObject) {
            value.updateOffsets(getObjectNumber(), getGeneration());
        }
        return entries.put(key, value);
    }

    public void removeEntry(String key) {
        entries.remove(key);
    }

    public boolean hasKey(String key) {
        // An entry stored with a null value counts as absent.
        return get(key) != null;
    }

    public boolean matches(String key, Object val) {
        if (val == null) return false;
        PdfObject obj = get(key);
        if (obj == null) return false;
        // Uses the stored object's equals with val as given; isType passes a String, so whether it
        // matches depends on how that object's equals handles a String.
        return obj.equals(val);
    }

    public boolean isType(String type) {
        return matches("Type", type);
    }

    final int getPermissions() {
        // The P entry, converted to int by the document.
        return getIntEntry("P");
    }

    final int getIntEntry(String key) {
        return document.toInt(get(key));
    }

    /**
     * Find this dictionary in the document by looping through xref table.
     *
     * @return the xref index of this dictionary or -1 if not found
     */
    public int indexInDocument() {
        // getEntryCount is called on every pass; null entries are skipped and the first entry
        // whose dictionary is the same object wins.
        for (int i = 0; i < document.getEntryCount(); i++) {
            XRefEntry xref = document.getEntry(i);
            if (xref == null) continue;
            PdfDictionary d = xref.getDictionary();
            if (isSameObject(document, d)) return i;
        }
        return -1;
    }

    public boolean hasData() {
        // A deferred stream counts as data before its bytes are copied.
        if (deferredStream && streamRef != null) return true;
        return rawData != null;
    }

    public void loadStreamData() {
        if (deferredStream && streamRef != null) {
            // Copies streamRef.length() bytes from the file starting at the recorded start.
            // Nulling streamRef afterwards makes later calls no-ops, while deferredStream stays
            // true.
            rawData = new byte[streamRef.length()];
            System.arraycopy(document.fileBytes, (int)streamRef.getStart(), rawData, 0, rawData
                    .length);
            streamRef = null;
        }
    }

    public byte[] getRawBytes() {
        // Loads a deferred stream first, so the result is null only when there is no stream at
        // all.
        loadStreamData();
        return rawData;
    }

    public int getRawLength() {
        // Reports the length of a deferred stream without loading it.
        if (deferredStream && streamRef != null) return streamRef.length();
        if (rawData == null) return 0;
        return rawData.length;
    }

    @Override
    public PdfDictionary copy() {
        // Values and stream bytes are deep-copied, and encrypted is copied only along with
        // rawData. A deferred stream copies its offsets, not bytes, and decodedData is not carried
        // over. The final updateOffsets stamps every copied value with this object's numbers.
        PdfDictionary newDict = new PdfDictionary(document);
        for (String key : entries.keySet()) {
            PdfObject val = entries.get(key);
            newDict.entries.put(key, val.copy());
        }
        if (rawData != null) {
            byte[] stream = new byte[rawData.length];
            System.arraycopy(rawData, 0, stream, 0, stream.length);
            newDict.rawData = stream;
            newDict.encrypted = encrypted;
        }
        if (deferredStream && streamRef != null) {
            newDict.deferredStream = true;
            newDict.streamRef = new ByteRange(streamRef.getStart(), streamRef.getEnd());
        }
        newDict.document = document;
        newDict.updateOffsets(objectNumber, generation);
        return newDict;
    }

    private final byte[] decryptData() throws ParseException {
        /*
         * Handle /Metadata objects separately.
         */
        byte[] result = null;
        // Metadata streams are returned as stored when the document leaves metadata unencrypted.
        if (!document.isMetadataEncrypted() && isType("Metadata"))
            return getRawBytes();
        if (deferredStream && document != null && document.isEncryptionEnabled()) {
            // getRawBytes loads the deferred bytes first; the decrypted result is returned but not
            // stored, so rawData keeps the encrypted bytes and each call decrypts again.
            result = document.decryptBytes(getRawBytes(), getObjectNumber(), getGeneration());
            streamRef = null;
            deferredStream = false;
        } else if (rawData != null && document != null && document.isEncryptionEnabled()) {
            result = document.decryptBytes(rawData, getObjectNumber(), getGeneration());
        }
        // Null when encryption is disabled in the document or there are no bytes to decrypt.
        return result;
    }

    public byte[] getDecryptedData() throws ParseException {
        if (encrypted) return decryptData();
        else return getRawBytes();
    }

    public byte[] getDecodedStream() throws ParseException {
        // Once cached, the result is reused until setDataAndEncode or release clears it; with no
        // Filter the unfiltered bytes are cached as well.
        if (decodedData != null) return decodedData;
        byte[] data = getDecryptedData();
        // Empty or missing data yields null without consulting the filters.
        if (data == null || data.length < 1) return null;
        String filter[];
        /* First, check the Filter field for FlateDecode, etc. */
        PdfObject obj = getDirect("Filter");
        if (null != obj) {
            if (obj instanceof PdfName) {
                filter = new String[1];
                filter[0] = ((PdfName)obj).getName();
            } else if (obj instanceof PdfArray) {
                PdfArray array = (PdfArray)obj;
                filter = new String[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    filter[i] = ((PdfName)array.get(i)).getName();
                }
            } else {
                throw new ParseException("Filter of PDF object is of type "
                        + obj.getClass().getName(), 0);
            }
            try {
                /* If there are filters, check the DecodeParms entry for decoding parameters. */
                obj = getDirect("DecodeParms");
                // DP is tried when DecodeParms is absent. Only a dictionary is used, so an array
                // of parameters leaves decodeParms null for every filter.
                if (obj == null) {
                    obj = getDirect("DP");
                }
                PdfDictionary decodeParms = null;
                /* If there are decode parameters, assign a local variable to reference to them. */
                if (obj != null && obj instanceof PdfDictionary) {
                    decodeParms = (PdfDictionary)obj;
                }
                /* Walk the list of filters, applying each one to the raw data. */
                for (String filterName : filter) {
                    data = StreamFilters
                            .decode(data, filterName, decodeParms);
                }
            } catch (Exception e) {
                // Any failure from a filter is logged and rethrown as a ParseException naming the
                // object and the filter list.
                Logger.logThrowableWithMessage(e, "Error decoding object "
                        + getObjectNumber() + " " + getGeneration() + " obj using " + ByteArrayUtil
                        .join(filter));
                throw new ParseException("Error decoding object " + getObjectNumber() + " "
                        + getGeneration() + " obj using " + ByteArrayUtil.join(filter) + ": "
                        + e.getMessage(), 0);
            }
        }
        decodedData = data;
        return decodedData;
    }

    @Override
    public void updateOffsets(int objectNumber, int generation) {
        // Unlike put, this also stamps indirect-reference values, and it recurses through each
        // value's own updateOffsets.
        super.updateOffsets(objectNumber, generation);
        for (String key : entries.keySet()) {
            PdfObject val = entries.get(key);
            val.updateOffsets(objectNumber, generation);
        }
    }

    public void setRawData(final byte[] data) throws ParseException {
        // Always compresses and sets Filter, the same as setData(data, true).
        setDataAndEncode(data, true, false);
    }

    public void setData(final byte[] data, final boolean compressed) throws ParseException {
        setDataAndEncode(data, compressed, false);
    }

    /**
     * Set the data in the dictionary and optionally encode it.
     * <p>
     * If encode is specified, the dictionary is automatically marked as a flate object.
     *
     * @param data the new data to be stored
     * @param compress true to encode the new data, false to use it raw
     * @param encrypt true to encrypt the stored data with the document's key and mark it encrypted
     */
    public void setDataAndEncode(final byte[] data, final boolean compress,
            final boolean encrypt) throws ParseException {
        // A null array is ignored and leaves the current stream and Length untouched.
        if (data == null) return;
        if (compress) {
            rawData = PdfDeflater.compress(data);
            put("Filter", new PdfName("/FlateDecode"));
        } else
            rawData = data;
        encrypted = encrypt;
        // Encrypt the stream if requested
        if (encrypt) {
            // Encryption is applied after compression, so compression works on plain bytes and
            // Length counts the encrypted size.
            rawData = document
                    .encryptBytes(rawData, getObjectNumber(), getGeneration(), false);
        }
        decodedData = null;
        PdfObject lengthObj = entries.get("Length");
        // When Length was an indirect object, its cached copy is dropped from the document before
        // Length becomes a direct integer.
        if (null != lengthObj && lengthObj instanceof ObjectLocation) {
            document.removeCachedObject(((ObjectLocation)lengthObj).getObjectNumber());
        }
        // Length always matches the stored bytes; for example, 1000 input bytes that compress to
        // 300 give Length 300.
        put("Length", new PdfInteger(rawData.length));
    }

    public void writeTo(OutputStream out) throws IOException {
        writeTo(out, null);
    }

    @Override
    public void writeTo(OutputStream out, PdfEncryption enc) throws IOException {
        // A deferred stream must be copied into rawData before it can be written.
        if (deferredStream && streamRef != null) {
            loadStreamData();
        }
        byte[] data = rawData;
        boolean modified = false;
        // Encrypt the stream as needed
        if (enc != null && !encrypted) {
            try {
                data = enc.encrypt(data, getObjectNumber(), getGeneration(), false);
                modified = true;
            } catch (ParseException e) {
                throw new IOException("Streamcontent could not be encrypted: " + e.getMessage(), e);
            }
        } else if (enc == null && encrypted) { // Unencrypt
            try {
                data = getDecryptedData();
                modified = true;
            } catch (ParseException e) {
                throw new IOException("Streamcontent could not be decrypted: " + e.getMessage(), e);
            }
        }
        out.write(PdfTokens.DICT_OPEN);
        for (String key : entries.keySet()) {
            // Keys starting with Prop_ are left out of the output.
            if (key.startsWith("Prop_")) continue;
            PdfObject val = entries.get(key);
            /* Update the /Length value if needed */
            if (modified && key.equals("Length") && data != null) {
                val = new PdfInteger(data.length);
            }
            out.write(PdfTokens.NAME_PREFIX);
            out.write(key.getBytes(StandardCharsets.UTF_8));
            if (val.requiresSeparator()) out.write(PdfTokens.SPACE);
            // Nested values are written with the same encryption target.
            val.writeTo(out, enc);
        }
        out.write(PdfTokens.DICT_CLOSE);
        if (null != data) {
            // A stream section is written only when there are bytes; STREAM_BEGIN and STREAM_END
            // supply the line breaks around the data.
            out.write(PdfTokens.STREAM_BEGIN);
            out.write(data);
            out.write(PdfTokens.STREAM_END);
        }
    }

    private final byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the dictionary part is produced, with no stream bytes; toString uses it.
        writeEntries(out);
        return out.toByteArray();
    }

    private final void writeEntries(ByteArrayOutputStream out) throws IOException {
        out.write(PdfTokens.DICT_OPEN);
        for (String key : entries.keySet()) {
            PdfObject val = entries.get(key);
            out.write(PdfTokens.NAME_PREFIX);
            out.write(key.getBytes(StandardCharsets.UTF_8));
            if (val.requiresSeparator()) out.write(PdfTokens.SPACE);
            // Nested dictionaries recurse here rather than through writeTo, so their stream bytes
            // are left out. No encryption is applied, and Prop_ keys are kept.
            if (val instanceof PdfDictionary) {
                PdfDictionary dict = (PdfDictionary)val;
                dict.writeEntries(out);
            } else {
                val.writeTo(out, null);
            }
        }
        out.write(PdfTokens.DICT_CLOSE);
    }

    @Override
    public int getEncodedLength() {
        // An unloaded deferred stream reports 0, because rawData is still null.
        if (rawData != null) return rawData.length;
        else return 0;
    }

    @Override
    public String toString() {
        String str;
        try {
            str = new String(toBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // If serializing fails, the key-to-string map is printed instead.
            str = toStringMap().toString();
        }
        return getObjectNumber() + " " + getGeneration() + " " + str + " (sc=" + rawData + " len="
                + (rawData != null ? rawData.length : -1) + ")";
    }

    public String describe(boolean print) {
        if (print) {
            // With print set, only the object and generation numbers are returned instead of the
            // full text.
            return getObjectNumber() + " " + getGeneration() + " obj";
        } else {
            return toString();
        }
    }

    final void release(boolean release) {
        /* Drop the document reference and stream content. */
        document = null;
        rawData = null;
        decodedData = null;
        // With release false, only the document and stream references are dropped and the entries
        // stay usable.
        if (!release || entries == null) return;
        /* Get all subdict and arrays to remove their contents too. */
        for (PdfObject val : entries.values()) {
            if (val instanceof PdfDictionary) ((PdfDictionary)val).release(release);
            else if (val instanceof PdfArray) ((PdfArray)val).clear();
        }
        entries.clear();
        // With the map nulled, methods that use entries without a null check, such as get and
        // size, throw NullPointerException afterwards.
        entries = null;
    }

}
