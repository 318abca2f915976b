package seltato;

/**
 * Represents a single value read from some JSON source code.
 */
public class JsonValue extends JsonNode {

    protected Object value;

    public JsonValue(JsonNode parent, Object value) {
        super(parent);
        this.value = value;
    }

    @Override
    public String toString() {
        // Strings are quoted
        if (value instanceof String) {
            // The text is wrapped in quotes as is; quotes or backslashes inside it are not
            // escaped.
            return "\"" + value + "\"";
        }
        // Null gives "null"; Long, Double and Boolean give their Java text.
        return String.valueOf(value);
    }

    /**
     * If <code>value</code> is a String or <code>null</code>, it is returned
     * as is. Otherwise it is returned via <code>String.valueOf()</code>.
     *
     * @return a String representation of the <code>value</code>
     */
    public String asText() {
        if ((value == null) || (value instanceof String)) {
            // Unlike toString(), a null value stays null rather than becoming "null".
            return (String)value;
        } else {
            return String.valueOf(value);
        }
    }
}
