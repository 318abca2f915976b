package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HexFormat;

/**
 * ToUnicode CMap of a font: maps the Unicode text of a value back to the font codes.
 */
public class ToUnicodeCMap {

    /** Unicode string to font code. */
    private final HashMap<String, Integer> codes = new HashMap<>();

    /**
     * Parses the bfchar and bfrange blocks of a ToUnicode CMap stream.
     *
     * @param data the decoded CMap stream
     * @throws ParseException if a block has bad syntax
     */
    public ToUnicodeCMap(byte[] data) throws ParseException {
        PsLexer lex = new PsLexer(data);
        for (PsToken token; (token = lex.next()) != null; ) {
            lex.expect(token.getType());
            if (token.getValue().equals("beginbfchar")) {
                while (lex.expect(PsToken.KEYWORD, "endbfchar", true) == null) {
                    map(toCode(lex), hexBytes(lex));
                }
            } else if (token.getValue().equals("beginbfrange")) {
                while (lex.expect(PsToken.KEYWORD, "endbfrange", true) == null) {
                    int lo = toCode(lex);
                    int hi = toCode(lex);
                    if (lex.expect(PsToken.DELIMITER, "[", true) != null) {
                        for (int code = lo; lex.expect(PsToken.DELIMITER, "]", true) == null; code++) {
                            map(code, hexBytes(lex));
                        }
                    } else {
                        byte[] dst = hexBytes(lex);
                        for (int code = lo; code <= hi; code++) {
                            map(code, dst.clone());
                            dst[dst.length - 1]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the font code of a Unicode character, or the character itself when it is not mapped.
     */
    public int unicodeToCode(char c) {
        Integer code = codes.get(String.valueOf(c));
        return (code == null) ? c : code;
    }

    private void map(int code, byte[] dst) {
        codes.putIfAbsent(new String(dst, StandardCharsets.UTF_16BE), code);
    }

    private static int toCode(PsLexer lex) throws ParseException {
        byte[] b = hexBytes(lex);
        if (b.length < 1 || b.length > 4) {
            throw new ParseException("Bad source code in ToUnicode CMap", lex.getPosition());
        }
        int code = 0;
        for (byte x : b) {
            code = (code << 8) | (x & 0xFF);
        }
        return code;
    }

    // the next token as a hex string
    private static byte[] hexBytes(PsLexer lex) throws ParseException {
        String hex = lex.expect(PsToken.STRING).getValue().replaceAll("\\s", "");
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException ex) {
            throw new ParseException("Bad hex string in ToUnicode CMap: " + hex, lex.getPosition());
        }
    }
}
