package seltato;

/**
 * A node of parsed JSON source code: an object, an array or a single value.
 */
public class JsonNode {

    protected final JsonNode parent;

    public JsonNode(JsonNode parent) {
        this.parent = parent;
    }
}
