package seltato;

import java.text.ParseException;

/**
 * Thrown by {@link JsonParser} for input that is no valid JSON; the offset is the position of the error.
 */
public class JsonParseException extends ParseException {

    /**
     * Fixed so that serialized instances stay compatible between builds.
     */
    private static final long serialVersionUID = 1L;

    public JsonParseException(String message, int position) {
        super(message, position);
    }
}
