package seltato;

/** Token of a PostScript program, read by PsLexer. */
public class PsToken {
    public static final int NAME = 1;
    public static final int KEYWORD = 2;
    public static final int NUMBER = 3;
    public static final int STRING = 4;
    public static final int DELIMITER = 5;
    public static final int LITERAL = 6;

    private final int type;
    private final String value;

    public PsToken(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    /** The name without '/', or the text of the token. */
    public String getValue() {
        return value;
    }

    /** The value of a number, truncated. */
    public int intValue() {
        int hash = value.indexOf('#');
        if (hash > 0) {
            return Integer.parseInt(value.substring(hash + 1), Integer.parseInt(value.substring(0, hash)));
        }
        return (int) Double.parseDouble(value);
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
