package seltato;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for byte arrays and other arrays.
 */
public final class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    /** @return <code>true</code> if both arrays are <code>null</code> or hold the same bytes */
    public static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Adds all elements of <code>from</code> to <code>to</code> if both are not <code>null</code>. */
    public static <T> void appendAll(List<T> from, List<T> to) {
        if (from != null && to != null) {
            to.addAll(from);
        }
    }

    /** @return a new array holding <code>a</code> followed by <code>b</code> */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** @return a new array of the runtime type of <code>a</code> holding <code>a</code> followed by <code>b</code> */
    public static <T> T[] concat(T[] a, T[] b) {
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** @return <code>a</code> itself if it is not longer than <code>max</code>, else its first <code>max</code> bytes */
    public static byte[] truncate(byte[] a, int max) {
        return a.length <= max ? a : Arrays.copyOf(a, max);
    }

    /**
     * @param padFront
     *            <code>true</code> to pad a shorter array with zeros at the front, else at the end
     * @return exactly <code>length</code> bytes: the first <code>length</code> bytes of a longer array, or the
     *         zero-padded shorter array
     * @throws IOException
     *             if <code>a</code> is <code>null</code>
     */
    public static byte[] fixedLength(byte[] a, int length, boolean padFront) throws IOException {
        if (a == null) {
            throw new IOException("no array given");
        }
        if (a.length >= length || !padFront) {
            return Arrays.copyOf(a, length);
        }
        byte[] result = new byte[length];
        System.arraycopy(a, 0, result, length - a.length, a.length);
        return result;
    }

    /** @return the parts joined by ", " */
    public static String join(String[] parts) {
        return String.join(", ", parts);
    }

    /** @return the largest element of <code>values</code> */
    public static int max(int[] values) {
        return Arrays.stream(values).max().getAsInt();
    }

    /** @return the first start of <code>pattern</code> in <code>data</code>, or -1 */
    public static int indexOf(byte[] pattern, byte[] data) {
        for (int i = 0; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the last start of <code>pattern</code> in <code>data</code>, or -1 */
    public static int lastIndexOf(byte[] pattern, byte[] data) {
        for (int i = data.length - pattern.length; i >= 0; i--) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }
}
