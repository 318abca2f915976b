package seltato;

import java.util.Date;
import java.util.Map;

/**
 * Writes a flat map of strings, numbers, booleans, dates and <code>null</code> as a JSON object.
 */
public final class JsonWriter {

    private JsonWriter() {
    }

    /**
     * @return the JSON object holding the entries of <code>map</code> in its iteration order; a {@link Date} is
     *         written as epoch milliseconds
     */
    public static String toJson(Map<String, Object> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            quote(json, entry.getKey());
            json.append(':');
            Object value = entry.getValue();
            if (value instanceof String) {
                quote(json, (String)value);
            } else if (value instanceof Date) {
                json.append(((Date)value).getTime());
            } else {
                json.append(value);
            }
        }
        return json.append('}').toString();
    }

    private static void quote(StringBuilder json, String s) {
        json.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': json.append("\\\""); break;
                case '\\': json.append("\\\\"); break;
                case '\n': json.append("\\n"); break;
                case '\r': json.append("\\r"); break;
                case '\t': json.append("\\t"); break;
                case '\b': json.append("\\b"); break;
                case '\f': json.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        json.append(String.format("\\u%04x", (int)c));
                    } else {
                        json.append(c);
                    }
            }
        }
        json.append('"');
    }
}
