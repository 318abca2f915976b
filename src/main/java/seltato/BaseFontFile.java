package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Embedded font file entry of a font descriptor (FontFile, FontFile2 or FontFile3).
 */
public class BaseFontFile extends EmbeddedFont {
    /** Cleartext and encrypted part of a Type 1 font program. */
    protected byte[] clearText, encryptedPart;

    /** True if the entry is read as binary data. */
    protected boolean usesBinary;

    public BaseFontFile(int fontType, String name, byte[] data) {
        super(fontType, name, data);
    }

    /** {@inheritDoc} */
    @Override
    protected void init(PdfFont f) throws ParseException {
        readEntry(f);
    }

    /** Reads the font file entry: binary data is the font program, other entries are kept unread. */
    protected void readEntry(PdfFont f) throws ParseException {
        if (usesBinary) {
            if (data == null || data.length == 0) {
                throw new ParseException("Font file " + name + " of font " + f.getBaseName() + " is empty", 0);
            }
            loaded = true;
        }
    }

    /** Type 1 eexec decryption, dropping the first skip plain bytes. */
    protected byte[] decryptEexec(byte[] data, int r, int skip) {
        byte[] plain = new byte[Math.max(0, data.length - skip)];
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xFF;
            if (i >= skip) {
                plain[i - skip] = (byte) (c ^ (r >> 8));
            }
            r = ((c + r) * 52845 + 22719) & 0xFFFF;
        }
        return plain;
    }

    /** False when the first 4 bytes are all hex digits. */
    protected static boolean isBinary(byte[] d) {
        for (int i = 0; i < 4 && i < d.length; i++) {
            if (Character.digit(d[i], 16) < 0) {
                return true;
            }
        }
        return false;
    }

    /** ASCII hex to bytes, skipping whitespace and stopping at '&gt;'. */
    protected static byte[] hexDecode(byte[] d) throws ParseException {
        return StreamFilters.asciiHexDecode(d);
    }

    /** Reads the tokens up to the next keyword; a { } or [ ] group is taken whole. */
    protected List<PsToken> readOperands(PsLexer lex) throws ParseException {
        List<PsToken> tokens = new ArrayList<>();
        int depth = 0;
        PsToken t;
        while ((t = lex.next()) != null && (depth > 0 || t.getType() != PsToken.KEYWORD)) {
            lex.expect(t.getType());
            tokens.add(t);
            if (t.getType() == PsToken.DELIMITER) {
                if (t.getValue().equals("{") || t.getValue().equals("[")) {
                    depth++;
                } else if (t.getValue().equals("}") || t.getValue().equals("]")) {
                    depth--;
                }
            }
        }
        return tokens;
    }

    /** Reads a value: its operands and a following readonly, noaccess or executeonly. */
    protected List<PsToken> readValue(PsLexer lex) throws ParseException {
        List<PsToken> tokens = readOperands(lex);
        skipToken(lex);
        return tokens;
    }

    /** Consumes the next token if it is one of the keywords readonly, noaccess or executeonly. */
    protected void skipToken(PsLexer lex) throws ParseException {
        PsToken t = lex.next();
        if (t != null && t.getType() == PsToken.KEYWORD
                && (t.getValue().equals("readonly") || t.getValue().equals("noaccess") || t.getValue().equals("executeonly"))) {
            lex.expect(PsToken.KEYWORD);
        }
    }
}
