/*
 * Tests JsonParser.parse on nested objects, arrays, literals and string escapes, and checks the
 * message and offset of JsonParseException for malformed input. Results are read through
 * JsonObject.getArray, JsonArray.get and JsonValue's value and asText.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JsonParserTest {

    /**
     * Unwraps the raw field of a JsonValue, so assertions see the Long, Double, Boolean, String or
     * null the parser stored.
     */
    private static Object value(JsonArray array, int i) {
        return ((JsonValue)array.get(i)).value;
    }

    @Test
    void parsesNestedObjectsArraysAndLiterals() throws Exception {
        // Leading whitespace and text after the root object's closing brace are accepted.
        JsonObject root = JsonParser.parse(" {\"array\":[\"QUJD\",\"REVG\"], \"n\":1, \"o\":{\"p\":{}},\n"
                        + " \"list\":[{\"x\":[1, -2.5, TRUE, Null, abc]}]} trailing");
        JsonArray array = root.getArray("array");
        assertEquals(2, array.size());
        assertEquals("QUJD", ((JsonValue)array.get(0)).asText());
        // getArray returns null for a number, an object or a missing key, and returns only array
        // values.
        assertNull(root.getArray("n"));
        assertNull(root.getArray("o"));
        assertNull(root.getArray("zz"));
        JsonArray x = ((JsonObject)root.getArray("list").get(0)).getArray("x");
        assertEquals(1L, value(x, 0));
        assertEquals(-2.5, value(x, 1));
        assertEquals(Boolean.TRUE, value(x, 2));
        assertNull(value(x, 3));
        assertEquals("abc", value(x, 4)); // kept as text after an ERROR and a WARNING line
    }

    @Test
    void wrapsTopLevelArrayAndDecodesEscapes() throws Exception {
        // A top-level array is returned wrapped as the "array" member of a root object.
        JsonArray array = JsonParser.parse("[\"a\\\"b\\n\\/\\t\\\\\",{\"k\":[]},[1,[2]],\"\\u00E9\\ud83d\\ude00 \\u12\"]").getArray("array");
        assertEquals(4, array.size());
        assertEquals("a\"b\n/\t\\", ((JsonValue)array.get(0)).asText());
        assertEquals(0, ((JsonObject)array.get(1)).getArray("k").size());
        assertEquals(2, assertInstanceOf(JsonArray.class, array.get(2)).size());
        assertEquals("\u00e9\ud83d\ude00 \\u12", ((JsonValue)array.get(3)).asText()); // not 4 hex digits: kept
    }

    @Test
    void reportsMalformedInputWithMessageAndOffset() {
        // Each case is input, message and offset; offsets count from 1. For example, the '2' at
        // index 3 of "[1 2]" reports 4, and an unclosed input reports its length plus one, such as
        // 9 for the 8-character {"a":"b".
        String[][] cases = {
            {"", "JSON code must begin with an object or an array. Expected: '{', or '[', but found: '\uFFFF'.", "1"},
            {"{\"a\":\"b\"", "Closing bracket for object missing.", "9"},
            {"[\"a\"", "Closing bracket for array missing.", "5"},
            {"{\"a\" 1}", "Character '1' for a value requires a colon first.", "6"},
            {"{\"a\":1,}", "End of object not allowed when comma was read.", "8"},
            {"[1 2]", "Character '2' for a value requires a comma first.", "4"},
            {"{\"a\":\"b}", "Closing quote missing for string 'b}'", "9"},
            {"{\"a\":1", "Unexpected end of value '1' at offset: 7.", "7"},
            {"{\"a\":[1,2}", "End of object not allowed when parsing an array value.", "10"},
            {"{\"a\":1 \"b\":2}", "Quotes not allowed when value was read.", "8"}};
        for (String[] c : cases) {
            // The input c[0] labels each assertion, so a failure names the case.
            JsonParseException e = assertThrows(JsonParseException.class, () -> JsonParser.parse(c[0]), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
            assertEquals(Integer.parseInt(c[2]), e.getErrorOffset(), c[0]);
        }
    }
}
