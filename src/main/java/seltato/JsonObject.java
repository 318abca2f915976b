package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: its members in the order read.
 */
public class JsonObject extends JsonNode {

    private final Map<String, JsonNode> members = new LinkedHashMap<String, JsonNode>();

    public JsonObject(JsonNode parent) {
        super(parent);
    }

    public void put(String key, JsonNode value) {
        members.put(key, value);
    }

    /**
     * @return the member <code>key</code> if it is an array, else <code>null</code>
     */
    public JsonArray getArray(String key) {
        JsonNode value = members.get(key);
        return value instanceof JsonArray ? (JsonArray)value : null;
    }
}
