/*
 * Keeps the elements of a JSON array in insertion order, under a parent node.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array: its elements in the order read.
 */
public class JsonArray extends JsonNode {

    private final List<JsonNode> elements = new ArrayList<JsonNode>();

    public JsonArray(JsonNode parent) {
        super(parent);
    }

    public void add(JsonNode element) {
        elements.add(element);
    }

    public int size() {
        return elements.size();
    }

    /**
     * An index outside 0 to size()-1 throws IndexOutOfBoundsException.
     */
    public JsonNode get(int index) {
        return elements.get(index);
    }
}
