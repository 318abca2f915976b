package seltato;

import java.util.Base64;

/**
 * Base64 with the standard alphabet and padding.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /** @return <code>data</code> as Base64 text */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** @return the bytes of the Base64 <code>text</code> */
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
