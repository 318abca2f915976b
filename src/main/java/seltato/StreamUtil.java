package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for streams.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Copies all bytes of <code>in</code> to <code>out</code>; closes neither stream.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
