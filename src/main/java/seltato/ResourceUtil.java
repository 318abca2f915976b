package seltato;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads files named relative to the working directory.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /** @return all bytes of the file <code>fileName</code> */
    public static byte[] readBytes(String fileName) throws IOException {
        return Files.readAllBytes(Paths.get(fileName));
    }
}
