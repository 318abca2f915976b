package seltato;

import java.util.HexFormat;

/**
 * Turns bytes into hex text.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /** @return the bytes as upper-case hex digits, or "null" */
    public static String encode(byte[] data) {
        return data == null ? "null" : HexFormat.of().withUpperCase().formatHex(data);
    }
}
