/*
 * Splits PostScript-like bytes into tokens. read() scans one token starting at position, and
 * next() caches that token in peeked along with its end offset while restoring position. expect()
 * checks the cached token, and only on a match advances position to peekedEnd and clears the
 * cache. Repeated next() calls therefore return the same token until an expect() succeeds, and a
 * failed optional expect leaves both position and the cache unchanged.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** PostScript tokenizer over a byte array. next() peeks, expect() consumes. */
public class PsLexer {
    private final byte[] data;
    private int position;
    private PsToken peeked;
    private int peekedEnd;

    public PsLexer(byte[] data) {
        this.data = data;
    }

    /** Returns the next token without consuming it, or null at the end of the data. */
    public PsToken next() throws ParseException {
        if (peeked == null) {
            // read() moves position past the token, so saving and restoring it keeps next() a pure
            // peek, while peekedEnd remembers where to resume once the token is consumed.
            int save = position;
            peeked = read();
            peekedEnd = position;
            position = save;
        }
        return peeked;
    }

    public PsToken expect(int type) throws ParseException {
        return expect(type, null, false);
    }

    public PsToken expect(int type, String value) throws ParseException {
        return expect(type, value, false);
    }

    /** Consumes the next token if it has the type (and the value, if given). */
    public PsToken expect(int type, String value, boolean optional) throws ParseException {
        PsToken t = next();
        if (t == null || t.getType() != type || (value != null && !value.equals(t.getValue()))) {
            if (optional) {
                return null;
            }
            // When t is null the message reads "found null". The offset is position, which still
            // stands before any whitespace ahead of the unconsumed token.
            throw new ParseException("Expected " + (value != null ? value : "token of type " + type) + " but found " + t, position);
        }
        position = peekedEnd;
        peeked = null;
        return t;
    }

    public int getPosition() {
        return position;
    }

    private PsToken read() throws ParseException {
        // skip whitespace and comments
        while (position < data.length && (isWhite(data[position]) || data[position] == '%')) {
            if (data[position] == '%') {
                // A comment runs up to but not including the next CR or LF, and the outer loop
                // then skips that line end as whitespace.
                while (position < data.length && data[position] != '\n' && data[position] != '\r') {
                    position++;
                }
            } else {
                position++;
            }
        }
        if (position >= data.length) {
            return null;
        }
        int start = position;
        char c = (char) (data[position++] & 0xFF);
        switch (c) {
            case '/':
                // word begins after the slash, so the NAME value excludes it, e.g. /Foo gives Foo.
                return new PsToken(PsToken.NAME, word(position));
            case '(':
                // A backslash skips the following byte, so escaped parentheses leave depth
                // unchanged and escapes stay as raw text. The loop's position++ also steps past
                // the closing ')'. Example: for (a(b)c) at offset 0, depth reaches 0 at index 6,
                // position becomes 7, and text(1, 6) gives a(b)c.
                for (int depth = 1; depth > 0; position++) {
                    if (position >= data.length) {
                        throw new ParseException("Unterminated string", start);
                    }
                    if (data[position] == '\\') {
                        position++;
                    } else if (data[position] == '(') {
                        depth++;
                    } else if (data[position] == ')') {
                        depth--;
                    }
                }
                return new PsToken(PsToken.STRING, text(start + 1, position - 1));
            case '<':
                if (position < data.length && data[position] == '<') {
                    position++;
                    return new PsToken(PsToken.DELIMITER, "<<");
                }
                // A hex string keeps its raw text up to '>' without decoding. Without a '>',
                // position ends at data.length + 1 and the min clamps the end.
                while (position < data.length && data[position] != '>') {
                    position++;
                }
                position++;
                return new PsToken(PsToken.STRING, text(start + 1, Math.min(position - 1, data.length)));
            case '>':
                if (position < data.length && data[position] == '>') {
                    position++;
                    return new PsToken(PsToken.DELIMITER, ">>");
                }
                throw new ParseException("Unexpected '>'", start);
            case ')':
                throw new ParseException("Unexpected ')'", start);
            case '[':
            case ']':
            case '{':
            case '}':
                return new PsToken(PsToken.DELIMITER, String.valueOf(c));
            default:
                String w = word(start);
                if (w.equals("true") || w.equals("false") || w.equals("null")) {
                    return new PsToken(PsToken.LITERAL, w);
                }
                // Accepts integers, decimals with an optional exponent, and radix forms like
                // 16#FF. Any other word, including operators, becomes a KEYWORD.
                if (w.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|\\d+#[0-9A-Za-z]+")) {
                    return new PsToken(PsToken.NUMBER, w);
                }
                return new PsToken(PsToken.KEYWORD, w);
        }
    }

    // Reads a regular word starting at start
    private String word(int start) {
        position = start;
        // Stops before whitespace, NUL or any delimiter, leaving position on that byte for the
        // next read().
        while (position < data.length && !isWhite(data[position]) && "()<>[]{}/%".indexOf(data[position]) < 0) {
            position++;
        }
        return text(start, position);
    }

    private String text(int start, int end) {
        return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
    }

    private static boolean isWhite(byte b) {
        return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f' || b == 0;
    }
}
