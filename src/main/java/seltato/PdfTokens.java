/*
 * Byte sequences for PDF keywords and delimiters, encoded in UTF-8, are shared by the writing
 * code, as in PdfDictionary.writeTo.
 */
package seltato;

import java.nio.charset.StandardCharsets;

public interface PdfTokens {
    /**
     * Interface fields are implicitly public static final. The arrays themselves are shared and
     * mutable, so writing into one would change every user.
     */
    byte[] BYTE_RANGE_KEY = "/ByteRange".getBytes(StandardCharsets.UTF_8);
	byte[] LINEARIZED_KEY = "/Linearized".getBytes(StandardCharsets.UTF_8);
	byte[] SIG_KEY = "/Sig".getBytes(StandardCharsets.UTF_8);
	byte[] TRAILER_KEYWORD = "trailer".getBytes(StandardCharsets.UTF_8);
	byte[] XREF_KEYWORD = "xref".getBytes(StandardCharsets.UTF_8);
	byte[] STARTXREF_KEYWORD = "startxref".getBytes(StandardCharsets.UTF_8);
	/**
	 * Both stream markers carry their own newlines, so the written data sits on lines of its own
	 * between the dictionary close and endstream.
	 */
	byte[] STREAM_BEGIN = "\nstream\n".getBytes(StandardCharsets.UTF_8);
	byte[] STREAM_END = "\nendstream".getBytes(StandardCharsets.UTF_8);
	byte[] ANGLE_OPEN = "<".getBytes(StandardCharsets.UTF_8);
	byte[] ANGLE_CLOSE = ">".getBytes(StandardCharsets.UTF_8);
	byte[] PAREN_OPEN = "(".getBytes(StandardCharsets.UTF_8);
	byte[] PAREN_CLOSE = ")".getBytes(StandardCharsets.UTF_8);
	byte[] BRACKET_OPEN = "[".getBytes(StandardCharsets.UTF_8);
	byte[] BRACKET_CLOSE = "]".getBytes(StandardCharsets.UTF_8);
	byte[] DICT_OPEN = "<<".getBytes(StandardCharsets.UTF_8);
	byte[] DICT_CLOSE = ">>".getBytes(StandardCharsets.UTF_8);
	byte[] NAME_PREFIX = "/".getBytes(StandardCharsets.UTF_8);
	byte[] SPACE = " ".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * Boxed Integer constants, separate from the byte-array tokens.
	 */
	public static final Integer ZERO = 0;
	public static final Integer ONE = 1;
}
