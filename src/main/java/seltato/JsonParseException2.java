package seltato;

import java.text.ParseException;

/**
 * Thrown by {@link JsonParser} for input that is no valid JSON; the offset is the position of the error.
 */
public class JsonParseException2 extends ParseException {

    private static final long serialVersionUID = 1L;

    public JsonParseException2(String message, int position) {
        super(message, position);
    }
}
