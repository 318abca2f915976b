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

    private final String text;
    private int pos;

    /**
     * Parses the bfchar and bfrange blocks of a ToUnicode CMap stream.
     *
     * @param data the decoded CMap stream
     * @throws ParseException if a block has bad syntax
     */
    public ToUnicodeCMap(byte[] data) throws ParseException {
        text = new String(data, StandardCharsets.ISO_8859_1);
        String token;
        while ((token = nextToken()) != null) {
            if (token.equals("beginbfchar")) {
                while (!(token = expectToken()).equals("endbfchar")) {
                    map(toCode(token), hexBytes(expectToken()));
                }
            } else if (token.equals("beginbfrange")) {
                while (!(token = expectToken()).equals("endbfrange")) {
                    int lo = toCode(token);
                    int hi = toCode(expectToken());
                    token = expectToken();
                    if (token.equals("[")) {
                        for (int code = lo; !(token = expectToken()).equals("]"); code++) {
                            map(code, hexBytes(token));
                        }
                    } else {
                        byte[] dst = hexBytes(token);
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

    private int toCode(String token) throws ParseException {
        byte[] b = hexBytes(token);
        if (b.length < 1 || b.length > 4) {
            throw new ParseException("Bad source code " + token + " in ToUnicode CMap", pos);
        }
        int code = 0;
        for (byte x : b) {
            code = (code << 8) | (x & 0xFF);
        }
        return code;
    }

    private byte[] hexBytes(String token) throws ParseException {
        if (!token.startsWith("<") || !token.endsWith(">") || token.length() % 2 != 0) {
            throw new ParseException("Hex string expected in ToUnicode CMap: " + token, pos);
        }
        try {
            return HexFormat.of().parseHex(token, 1, token.length() - 1);
        } catch (IllegalArgumentException ex) {
            throw new ParseException("Bad hex string in ToUnicode CMap: " + token, pos);
        }
    }

    private String expectToken() throws ParseException {
        String token = nextToken();
        if (token == null) {
            throw new ParseException("Unexpected end of ToUnicode CMap", pos);
        }
        return token;
    }

    // Next token: <hex>, [, ] or a run of other characters; % comments are skipped.
    private String nextToken() {
        while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == '%')) {
            if (text.charAt(pos) == '%') {
                while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r') {
                    pos++;
                }
            } else {
                pos++;
            }
        }
        if (pos >= text.length()) {
            return null;
        }
        int start = pos;
        char c = text.charAt(pos++);
        if (c == '<') {
            int end = text.indexOf('>', start);
            pos = (end < 0) ? text.length() : end + 1;
            return text.substring(start, pos).replaceAll("\\s", "");
        }
        if (c != '[' && c != ']') {
            while (pos < text.length() && "<>[]%".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
        return text.substring(start, pos);
    }
}
