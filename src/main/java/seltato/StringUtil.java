package seltato;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Static helpers for strings.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** @return <code>true</code> if <code>s</code> is <code>null</code> or empty */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** @return <code>true</code> if <code>s</code> is neither <code>null</code> nor empty */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** @return <code>true</code> if <code>s</code> is <code>null</code> or holds only whitespace */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Splits <code>s</code> at any of the <code>delimiters</code>; empty tokens are dropped.
     *
     * @return the tokens, or <code>null</code> if <code>s</code> is <code>null</code>
     */
    public static String[] split(String s, char[] delimiters) {
        if (s == null) {
            return null;
        }
        StringTokenizer tokens = new StringTokenizer(s, new String(delimiters));
        List<String> result = new ArrayList<String>();
        while (tokens.hasMoreTokens()) {
            result.add(tokens.nextToken());
        }
        return result.toArray(new String[result.size()]);
    }

    /** @return the system's line separator */
    public static String lineSeparator() {
        return System.lineSeparator();
    }

    /**
     * @return <code>s</code> with every control character except tab, newline and carriage return replaced by '?';
     *         "null" for <code>null</code>
     */
    public static String sanitize(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            result.append(Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r' ? '?' : c);
        }
        return result.toString();
    }

    /** @return <code>true</code> if both are <code>null</code> or equal */
    public static boolean matches(String a, String b) {
        return Objects.equals(a, b);
    }

    /** @return <code>text</code> with every occurrence of <code>search</code> replaced by <code>replacement</code> */
    public static String replace(String text, String search, String replacement) {
        return text.replace(search, replacement);
    }
}
