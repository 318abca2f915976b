package seltato;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Lightweight hand-written JSON parser.
 *
 * <p>Supports:
 * <ul>
 *   <li>Top level: either a JSON object (returned as-is) or a JSON array
 *       (wrapped in a {@link JsonObject} with the array under the key
 *       <code>"array"</code>).</li>
 *   <li>Nested objects and arrays as property values.</li>
 *   <li>String values (with <code>\</code>-escapes), numbers, booleans and
 *       <code>null</code>.</li>
 *   <li>A simple state machine for tracking the syntactic validity of the
 *       input.</li>
 * </ul>
 *
 * <p>This implementation is intentionally minimal and not a general-purpose
 * JSON library.</p>
 */
public class JsonParser {

    /**
     * The next character read from the underlying stream, or <code>-1</code>
     * at end of stream.
     */
    private int current;
    /**
     * Created parentless; for a top-level array it is a wrapper holding the array under "array".
     */
    private JsonObject root;
    private Reader reader;
    /**
     * Position of {@link #current} in the input. Used for error
     * messages in {@link JsonParseException}.
     */
    private int position;

    /**
     * Parses the given JSON <code>text</code>.
     *
     * @param text the JSON source code
     *
     * @return the parsed JSONObject or parsed JSONArray as JSON object
     *
     * @throws JsonParseException if <code>text</code> cannot be parsed
     */
    public static JsonObject parse(String text) throws JsonParseException {
        // Each call uses a fresh parser, because the reader is consumed by one parse.
        return new JsonParser(text).parseRoot();
    }

    private JsonParser(String text) {
        super();
        reader = new StringReader(text);
    }

    /**
     * @return the parsed source code
     *
     * @throws JsonParseException if the input cannot be parsed
     */
    public JsonObject parseRoot() throws JsonParseException {
        // The reader cannot be rewound; a second call on the same instance starts at end of input.
        position = 0;
        current = nextChar();
        skipWhitespace();
        // Only leading whitespace is skipped. Text after the closing bracket of the root is
        // neither read nor checked.
        if (current == '{') {
            root = new JsonObject(null);
            current = nextChar();
            parseObjectMembers(root);
        } else if (current == '[') {
            root = new JsonObject(null);
            // The array's parent is the wrapper object that receives it under "array".
            JsonArray array = new JsonArray(root);
            current = nextChar();
            parseArrayElements(array);
            root.put("array", array);
        } else {
            throw new JsonParseException("JSON code must begin with an object or an array. Expected: '{', "
                            + "or '[', but found: '" + (char)current + "'.", position);
        }
        return root;
    }

    // parser states
    private static final int STATE_START = 1;
    private static final int STATE_STRING_READ = 2;
    private static final int STATE_VALUE_READ = 3;
    private static final int STATE_COLON_READ = 4;
    private static final int STATE_COMMA_READ = 5;
    private static final int STATE_OBJECT_ENDED = 6;
    private static final int STATE_ARRAY_ENDED = 7;

    /**
     * Read character data as long as we are in the context of an object, i.e.
     * delimited by ('{'). Stop when seeing a character belonging to a different
     * object/array-context.
     *
     * @param parent
     *            the object to which the read members are added
     *
     * @throws JsonParseException
     *             in case of any problems reading the character data
     */
    private final void parseObjectMembers(JsonObject parent) throws JsonParseException {
        String lastKey = null;
        int state = STATE_START;
        // Stops at end of input (-1) and also at a NUL character. The missing-bracket check below
        // then throws.
        while (current > 0 && state != STATE_OBJECT_ENDED) {
            skipWhitespace();
            switch (current) {
                case '}':
                    // Accepts "{}" from the start state; "{\"a\":1,}" fails because the state is
                    // then comma-read.
                    if (state == STATE_START || state == STATE_VALUE_READ) {
                        current = nextChar();
                        state = STATE_OBJECT_ENDED;
                        // Leaves only the switch; the loop condition then ends on the object-ended
                        // state.
                        break;
                    } else {
                        throw new JsonParseException("End of object not allowed when " + describeState(state) + ".",
                                        position);
                    }

                case ']':
                    throw new JsonParseException("End of array not allowed when parsing an object value.", position);

                case '{':
                    if (state == STATE_COLON_READ) {
                        JsonObject object = new JsonObject(parent);
                        current = nextChar();
                        parseObjectMembers(object);
                        // Added after the nested parse returns, so the member is complete when
                        // put.
                        parent.put(lastKey, object);
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("New object value expects colon first.", position);
                    }
                    break;

                case '[':
                    if (state == STATE_COLON_READ) {
                        JsonArray array = new JsonArray(parent);
                        current = nextChar();
                        parseArrayElements(array);
                        parent.put(lastKey, array);
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("New array value expects colon first.", position);
                    }
                    break;

                case ':':
                    if (state == STATE_STRING_READ) {
                        current = nextChar();
                        state = STATE_COLON_READ;
                    } else {
                        throw new JsonParseException("Colon not allowed when " + describeState(state) + ".", position);
                    }
                    break;

                case ',':
                    if (state == STATE_VALUE_READ) {
                        current = nextChar();
                        state = STATE_COMMA_READ;
                    } else {
                        throw new JsonParseException("Comma not allowed when " + describeState(state) + ".", position);
                    }
                    break;

                case '"':
                    // A quote in the start or comma state opens a key; after a colon it opens a
                    // string value. Keys are accepted only as quoted strings.
                    if (state == STATE_START || state == STATE_COMMA_READ) {
                        current = nextChar();
                        lastKey = readString();
                        state = STATE_STRING_READ;
                    } else if (state == STATE_COLON_READ) {
                        current = nextChar();
                        String value = readString();
                        parent.put(lastKey, new JsonValue(parent, value));
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("Quotes not allowed when " + describeState(state) + ".", position);
                    }
                    break;

                default: // read whatever we assume to be a value
                    // An unquoted value after a colon, e.g. 12, true or null, is read up to the
                    // next delimiter.
                    if (state == STATE_COLON_READ) {
                        Object value = readLiteral();
                        parent.put(lastKey, new JsonValue(parent, value));
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("Character '" + (char)current + "' for a value requires a colon first.",
                                        position);
                    }
                    break;
            }
        }
        // Reached when the input ends inside the object.
        if (state != STATE_OBJECT_ENDED) {
            throw new JsonParseException("Closing bracket for object missing.", position);
        }
    }

    /**
     * Read character data as long as we are in the context of an array, i.e.
     * delimited by ('['). Stop when seeing a character belonging to a different
     * object/array-context.
     *
     * @param array
     *            the array to which the read elements are added
     *
     * @throws JsonParseException
     *             in case of any problems reading the character data
     */
    private final void parseArrayElements(JsonArray array) throws JsonParseException {
        int state = STATE_START;
        while (current > 0 && state != STATE_ARRAY_ENDED) {
            skipWhitespace();
            switch (current) {
                case ']':
                    // Accepts "[]"; "[1,]" fails because the state is then comma-read.
                    if (state == STATE_START || state == STATE_VALUE_READ) {
                        current = nextChar();
                        state = STATE_ARRAY_ENDED;
                    } else {
                        throw new JsonParseException("End of array not allowed when " + describeState(state) + ".",
                                        position);
                    }
                    break;

                case '}':
                    throw new JsonParseException("End of object not allowed when parsing an array value.", position);

                case '{':
                    if (state == STATE_START || state == STATE_COMMA_READ) {
                        JsonObject object = new JsonObject(array);
                        current = nextChar();
                        parseObjectMembers(object);
                        array.add(object);
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("New object value expects colon first.", position);
                    }
                    break;

                case '[':
                    if (state == STATE_START || state == STATE_COMMA_READ) {
                        JsonArray parsedArray = new JsonArray(array);
                        current = nextChar();
                        parseArrayElements(parsedArray);
                        array.add(parsedArray);
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("New array value expects colon first.", position);
                    }
                    break;

                case ':':
                    throw new JsonParseException("Colon not allowed when parsing an array value.", position);

                case ',':
                    if (state == STATE_VALUE_READ) {
                        current = nextChar();
                        state = STATE_COMMA_READ;
                    } else {
                        throw new JsonParseException("Comma not allowed when " + describeState(state) + ".", position);
                    }
                    break;

                case '"':
                    if (state == STATE_START || state == STATE_COMMA_READ) {
                        current = nextChar();
                        String value = readString();
                        array.add(new JsonValue(array, value));
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("Quotes not allowed when " + describeState(state) + ".", position);
                    }
                    break;

                default: //read whatever we assume to be a value
                    // Array elements need no key, so literals are allowed at the start and after a
                    // comma.
                    if (state == STATE_START || state == STATE_COMMA_READ) {
                        Object value = readLiteral();
                        array.add(new JsonValue(array, value));
                        state = STATE_VALUE_READ;
                    } else {
                        throw new JsonParseException("Character '" + (char)current + "' for a value requires a comma first.",
                                        position);
                    }
            }
        }
        if (state != STATE_ARRAY_ENDED) {
            throw new JsonParseException("Closing bracket for array missing.", position);
        }
    }

    private final void skipWhitespace() throws JsonParseException {
        // Skips every character that Java counts as whitespace.
        while (current > 0 && Character.isWhitespace(current)) {
            current = nextChar();
        }
    }

    /**
     * Reads a literal value of any type until the next object or array
     * delimiter is seen, i.e. one of the characters ',', '}', ']'. None of the
     * delimiters is consumed; the caller has to consume the delimiter. Any
     * whitespace-character is considered a delimiter, too.
     *
     * @return <code>null</code>, a Boolean, a Long or Double, or the plain
     *         text if it is none of these
     * @throws JsonParseException
     *             if the input ends before a delimiter is seen
     */
    private final Object readLiteral() throws JsonParseException {
        StringBuilder literal = new StringBuilder();
        boolean isClosed = false;
        // Whitespace ends a literal too, so "1 2" after a colon yields 1 and then fails on the 2.
        while (current > 0 && !isClosed) {
            switch (current) {
                case ',':
                case '}':
                case ']':
                    isClosed = true;
                    break;

                default:
                    if (Character.isWhitespace(current)) {
                        isClosed = true;
                    } else {
                        literal.append((char)current);
                        current = nextChar();
                    }
                    break;
            }
        }
        // A literal that runs to end of input fails here, e.g. "[1" reports the unexpected end of
        // "1".
        if (!isClosed) {
            throw new JsonParseException("Unexpected end of value '" + literal.toString() + "' at offset: "
                            + position + ".", position);
        }
        String plain = literal.toString();
        // null, boolean, number, or else the plain text
        Object value;
        // Case-insensitive, so "NULL" and "Null" also give null.
        if (plain.equalsIgnoreCase("null")) {
            value = null;
        } else if (plain.equalsIgnoreCase("true") || plain.equalsIgnoreCase("false")) {
            // Boolean.valueOf also ignores case, so "TRUE" gives true.
            value = Boolean.valueOf(plain);
        } else {
            try {
                // Long is tried first so integers stay exact. "42" gives a Long, "4.2" and "1e3"
                // give a Double, and an integer beyond the long range, e.g. "9223372036854775808",
                // falls back to Double.
                value = Long.valueOf(plain);
            } catch (NumberFormatException ex1) {
                try {
                    value = Double.valueOf(plain);
                } catch (NumberFormatException ex2) {
                    // These calls go through Logger.getInstance(), which creates a console-only
                    // Logger if none exists.
                    Logger.logErrorWithVersion("Value '" + plain + "'is neither Long nor Double: "
                                    + ex1.getMessage() + ". " + ex2.getMessage());
                    Logger.logWarning("Could not determine the type of value '" + plain + "'.");
                    // Parsing continues, and the unrecognised literal is kept as its text.
                    value = plain;
                }
            }
        }
        return value;
    }

    /**
     * Reads a double-quoted string from the current position until a closing
     * quote is seen.
     *
     * @return the read string
     *
     * @throws JsonParseException
     *             if no closing quote is found when parsing
     */
    private final String readString() throws JsonParseException {
        // Expects current to be the first character after the opening quote.
        StringBuilder builder = new StringBuilder();
        boolean escaped = false;
        boolean closed = false;
        while (current > 0 && !closed) {
            if (escaped) {
                char unescaped = unescape(current);
                if (current == 'u') { // four hex digits give a UTF-16 code unit
                    String hex = "";
                    // Reads ahead with nextChar(). After four digits, current is the last digit
                    // and is stepped past below.
                    while (hex.length() < 4 && Character.digit(current = nextChar(), 16) >= 0) {
                        hex += (char)current;
                    }
                    if (hex.length() < 4) { // no unicode escape: kept as read, current is handled next
                        escaped = false;
                        builder.append("\\u").append(hex);
                        // Skips the advance below, because current already holds the character
                        // that ended the hex run.
                        continue;
                    }
                    // Yields one UTF-16 code unit; a surrogate pair needs two consecutive escapes.
                    builder.append((char)Integer.parseInt(hex, 16));
                } else if (unescaped != (char)0) {
                    builder.append(unescaped);
                } else {
                    // An unknown escape keeps its backslash, e.g. "\x" stays as the two
                    // characters.
                    builder.append('\\');
                    builder.append((char)current);
                }
                escaped = false;
            } else if (current == '\\') {
                escaped = true;
            } else if (current == '"') {
                closed = true;
            } else {
                builder.append((char)current);
            }
            if (!closed) {
                current = nextChar();
            }
        }
        // Current is a quote only if the loop stopped on the closing quote; at end of input it is
        // -1.
        if (current == '"') {
            current = nextChar();
            return builder.toString();
        }
        throw new JsonParseException("Closing quote missing for string '" + builder.toString() + "'", position);
    }

    /**
     * Unescapes the character read in the case of Java string.
     *
     * @param escaped
     *            the character whose predecessor was a back slash
     *
     * @return the escaped character or <code>0</code> if none of the standard
     *         Java escaped characters
     */
    private final char unescape(int escaped) {
        char c;
        switch (escaped) {
            case '\\':
                c = '\\';
                break;
            case '/':
                c = '/';
                break;
            case 'b':
                c = '\b';
                break;
            case 'f':
                c = '\f';
                break;
            case 'n':
                c = '\n';
                break;
            case 'r':
                c = '\r';
                break;
            case 't':
                c = '\t';
                break;
            case '"':
                c = '"';
                break;
            // Besides the JSON escapes, "\'" is also accepted, as in Java.
            case '\'':
                c = '\'';
                break;
            default:
                c = (char)0;
                break;
        }
        return c;
    }

    /**
     * @return the next character from the underlying stream
     *
     * @throws JsonParseException
     *             if an I/O error occurs
     */
    private final int nextChar() throws JsonParseException {
        // Counts the end-of-input read as well.
        position++;
        try {
            return reader.read();
        } catch (IOException ex) {
            throw new JsonParseException("Couldn't read next character due to: " + ex, position);
        }
    }

    private static String describeState(int state) {
        String description;
        switch (state) {
            case STATE_START:
                description = "parsing begins";
                break;
            case STATE_STRING_READ:
                description = "string was read";
                break;
            case STATE_COLON_READ:
                description = "colon was read";
                break;
            case STATE_COMMA_READ:
                description = "comma was read";
                break;
            case STATE_VALUE_READ:
                description = "value was read";
                break;
            case STATE_ARRAY_ENDED:
                description = "array end delimiter was read";
                break;
            case STATE_OBJECT_ENDED:
                description = "object end delimiert was read";
                break;
            default:
                description = "unknown parsign state: " + state;
                break;
        }
        return description;
    }

}
