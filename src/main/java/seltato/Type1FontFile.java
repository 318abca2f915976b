package seltato;

import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the contents of Type 1 font files. The cleartext part is parsed into a dictionary, the
 * binary part is decrypted.
 */
public class Type1FontFile extends BaseFontFile {
    /** The top font dictionary parsed from the cleartext part of the font. */
    private Map<String, Object> topDict;

    /** AWT font created for the referenced font, or null if none could be created. */
    private Font font;

    /** Creates a font file entry that is read as binary data. */
    public Type1FontFile(int fontType, String name, byte[] data) {
        super(fontType, name, data);
        usesBinary = true;
    }

    /** {@inheritDoc} */
    @Override
    protected void readEntry(final PdfFont referenceFont) throws ParseException {
        if (name.equals("FontFile")) {
            readFontFile(referenceFont);
        } else {
            super.readEntry(referenceFont);
        }
    }

    /** Parses the contents of a Type 1 font file. */
    protected void readFontFile(PdfFont referenceFont) throws ParseException {
        // The AWT font is looked up before parsing, because its presence decides below whether
        // decryption runs.
        font = FontHelper.createAwtFont(referenceFont.getBaseName(), Font.TYPE1_FONT);

        // Find start of binary data
        int pos = ByteArrayUtil.indexOf("%%BeginData".getBytes(StandardCharsets.UTF_8), data);
        // Without the %%BeginData marker there is no binary part to split off, so the base entry
        // handling reads the data instead.
        if (pos < 0) {
            Logger.logWarning(
                    "Did not find binary or hex data part in font data following keyword %%BeginData");
            super.readEntry(referenceFont);
            return;
        }
        // Read: Cleartext = start of data to pos-1, binary data = pos to end-1
        clearText = Arrays.copyOfRange(data, 0, pos);
        encryptedPart = Arrays.copyOfRange(data, pos, data.length - 1);

        PsLexer lex = new PsLexer(clearText);
        // The cleartext must open with "/CIDInit /ProcSet findresource begin", followed by the top
        // dictionary's size.
        lex.expect(PsToken.NAME, "CIDInit");
        lex.expect(PsToken.NAME, "ProcSet");
        lex.expect(PsToken.KEYWORD, "findresource");
        lex.expect(PsToken.KEYWORD, "begin");
        topDict = parseTopDict(lex);

        // When an AWT font exists, only the top dictionary is parsed and the binary part is never
        // decrypted.
        if (font != null) {
            return;
        }

        // Look for the strings "StartData" and "%%EndData"

        // Set binData to the binary data part
        pos = ByteArrayUtil.lastIndexOf("StartData".getBytes(StandardCharsets.UTF_8), encryptedPart);
        // Skips the 9 bytes of "StartData" plus one line feed. For example, a match at index 100
        // makes the data start at 110.
        pos += 10; // We want the data that is after the line feed after StartData
        int pos2 = ByteArrayUtil.lastIndexOf("%%EndData".getBytes(StandardCharsets.UTF_8), encryptedPart);
        byte[] binData = Arrays.copyOfRange(encryptedPart, pos, pos2);

        // Find and parse the appropriate LenIV in the FD dict
        decryptFontData(referenceFont, topDict, binData);
    }

    /** Decrypts the binary font data. */
    protected void decryptFontData(PdfFont referenceFont, Map<String, Object> top, byte[] binData)
            throws ParseException {
        // Extract the FDArray dict where key=/Private
        Map privateDict = null;
        // Only the first FDArray entry that has a Private dictionary supplies lenIV. Later entries
        // are ignored.
        List list = (List) top.get("FDArray");
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map) {
                    Map dict = (Map) o;
                    if (dict.containsKey("Private")) {
                        privateDict = (Map) dict.get("Private");
                        break;
                    }
                }
            }
        }
        // lenIVPrivateDict
        int nIvPriv = 4; // Standard/Fallback value 4
        if (privateDict != null) {
            if (privateDict.get("lenIV") instanceof List) {
                List lst = (List) privateDict.get("lenIV");
                nIvPriv = ((PsToken) lst.get(0)).intValue();
            }
        }
        if (isBinary(binData)) {
            // 55665 is the standard Type 1 eexec encryption key. Hex-encoded data is converted to
            // bytes before decrypting.
            decryptEexec(binData, 55665, nIvPriv);
        } else {
            decryptEexec(hexDecode(binData), 55665, nIvPriv);
        }
    }

    private final Map<String, Object> parseTopDict(PsLexer lex) throws ParseException {
        return parseDict(lex, lex.expect(PsToken.NUMBER).intValue());
    }

    private final Map<String, Object> parseDict(PsLexer lex, int entries) throws ParseException {
        Map<String, Object> result = new HashMap<>();
        lex.expect(PsToken.KEYWORD, "dict");
        lex.expect(PsToken.KEYWORD, "dup", true/*Optional*/);
        lex.expect(PsToken.KEYWORD, "begin");
        PsToken t;
        // Reads at most the declared number of entries and stops early when the tokens run out.
        for (int i = 0; i < entries && lex.next() != null; i++) {
            // Read: keyname
            t = lex.next();
            if (lex.next() == null) {
                break;
            }
            // Skip a keyword preceding the key name
            if (t.getType() == PsToken.KEYWORD && !t.getValue().equals("end")) {
                lex.expect(PsToken.KEYWORD);
                t = lex.next(); // key-name
            }
            if (t == null || (t.getType() == PsToken.KEYWORD && t.getValue().equals("end"))) {
                break;
            }
            String key = lex.expect(PsToken.NAME).getValue();
            // Read value
            List val = readValue(lex);
            // Read first token after value
            t = lex.next();
            // A value followed by "dict" or "array" is that object's size, and the nested object
            // is parsed in place of the plain value.
            if (t.getType() == PsToken.KEYWORD && t.getValue().equals("dict")) {
                result.put(key, parseDict(lex, ((PsToken) val.get(0)).intValue()));
            } else if (t.getType() == PsToken.KEYWORD && t.getValue().equals("array")) {
                result.put(key, parseArray(lex, ((PsToken) val.get(0)).intValue()));
            } else {
                result.put(key, val);
            }
        }
        // Allow dict that does not follow specification strictly
        t = lex.next();
        // Input that ends right after the entries is accepted without the closing "end".
        if (t == null) {
            return result;
        }
        lex.expect(PsToken.KEYWORD, "end");
        // "readonly" and "def" after "end" are both optional.
        lex.expect(PsToken.KEYWORD, "readonly", true/*Optional*/);
        lex.expect(PsToken.KEYWORD, "def", true/*Optional*/);
        return result;
    }

    private final ArrayList<Object> parseArray(PsLexer lex, int entries) throws ParseException {
        ArrayList<Object> result = new ArrayList<>(entries);
        lex.expect(PsToken.KEYWORD, "array");
        // Read: idx val put
        for (int i = 0; i < entries; i++) {
            lex.expect(PsToken.KEYWORD, "dup");
            // Read idx
            int idx = lex.expect(PsToken.NUMBER).intValue();
            // Entries must appear in index order 0, 1, 2 and so on, one per "dup idx value put".
            if (i != idx) {
                throw new ParseException(
                        "Found object with index " + idx + " at array position " + i, lex.getPosition());
            }
            // Read value
            PsToken t = lex.next();
            if (t == null) {
                break;
            }
            List<PsToken> val = parseValue(lex); // read token at t
            // Test for dict and array objects
            t = lex.next(); // Read first token after value
            if (t.getType() == PsToken.KEYWORD && t.getValue().equals("dict")) {
                result.add(parseDict(lex, val.get(0).intValue()));
            } else if (t.getType() == PsToken.KEYWORD && t.getValue().equals("array")) {
                result.add(parseArray(lex, val.get(0).intValue()));
            } else {
                result.add(val);
            }
            // Read: "put"
            lex.expect(PsToken.KEYWORD, "put");
        }
        lex.expect(PsToken.KEYWORD, "def");
        return result;
    }

    /**
     * Returns the operands and drops the operator token that follows them.
     */
    private final List<PsToken> parseValue(PsLexer lex) throws ParseException {
        List<PsToken> tokens = readOperands(lex);
        skipToken(lex);
        return tokens;
    }
}
