/*
 * Exercises the PDF tokenizer and object parser. It covers PdfLexer token types and push-back,
 * parsing of each object kind from ISO-8859-1 text, writing objects back with writeTo, and literal
 * string and name escapes. It also checks how stream data is found when /Length is indirect, wrong
 * or past the end of input. parse and write are the round-trip helpers the tests share.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class PdfLexerTest {

	/**
	 * Parses one object from the text against an empty document; ISO-8859-1 turns each char into
	 * one byte.
	 */
	static PdfObject parse(String s) throws ParseException {
		PdfInputStream in = new PdfInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
		return PdfObject.parse(new PdfLexer(in), in, new PdfDocument(), false, false, false, false);
	}

	/**
	 * Serializes into memory and decodes as ISO-8859-1, so written bytes map back one to one.
	 */
	static String write(PdfObject o) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		o.writeTo(out, null);
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void tokensCommentsAndPushBack() throws Exception {
		PdfLexer t = new PdfLexer(new PdfInputStream("/Name[12 0 R]% comment\n>>".getBytes()));
		// '/' starts a name; -3 marks a word token such as the name text, a number or R. The
		// comment is skipped, and end of input gives -2, as checked below.
		int[] types = {'/', -3, '[', -3, -3, -3};
		String[] values = {null, "Name", null, "12", "0", "R"};
		for (int i = 0; i < types.length; i++) {
			t.nextToken();
			assertEquals(types[i], t.type);
			assertEquals(values[i], t.value);
		}
		// Three push-backs un-read R, 0 and 12, so the next read returns 12 again.
		t.pushBack();
		t.pushBack();
		t.pushBack();
		t.nextToken();
		assertEquals("12", t.value);
		// The first push-back un-reads 12, which leaves three tokens pending. The second exceeds
		// that depth and throws, so the four reads below return 12, 0, R and then ']'.
		assertThrows(IllegalStateException.class, () -> {
			t.pushBack();
			t.pushBack();
			t.pushBack();
		});
		t.nextToken();
		t.nextToken();
		t.nextToken();
		t.nextToken();
		assertEquals(']', t.type);
		t.nextToken();
		assertEquals('>', t.type);
		// The second '>' of ">>" comes as its own token, then end of input.
		t.nextToken();
		t.nextToken();
		assertEquals(-2, t.type);
	}

	@Test
	void parsesTheObjectKinds() throws Exception {
		// 4294963392 is above Integer.MAX_VALUE, so it becomes a PdfNumber over BigDecimal, not a
		// PdfInteger. #20 in the name is the hex escape for a space, and whitespace inside the hex
		// string is skipped.
		PdfArray a = (PdfArray)parse("[1 2 (x) 3 0 R 4294963392 -.5 true null/A#20B<41 42\n43>]");
		assertEquals(new PdfInteger(1), a.get(0));
		assertEquals(new PdfInteger(2), a.get(1));
		assertEquals("x", a.get(2).toString());
		assertEquals(new ObjectLocation(3, 0), a.get(3));
		assertEquals(new PdfNumber(new java.math.BigDecimal("4294963392")), a.get(4));
		assertEquals(-0.5, ((PdfNumeric)a.get(5)).doubleValue());
		assertEquals(PdfBoolean.TRUE, a.get(6));
		assertSame(PdfObject.NULL, a.get(7));
		assertTrue(a.get(8).isName("A B"));
		assertArrayEquals("ABC".getBytes(), ((PdfString)a.get(9)).getBytes());
		// Writing drops the space after a closing parenthesis, writes -.5 as -0.5 and escapes the
		// space in the name again.
		assertEquals("[1 2 (x)3 0 R 4294963392 -0.5 true null /A#20B <414243>]", write(a));

		// The literal (abc) parses to a PdfStream. The odd-length hex string <414> is read as if a
		// 0 followed, giving 0x41 0x40.
		PdfDictionary d = (PdfDictionary)parse("<</V(abc)/R 12 0 R/Odd<414>/Extra null/Sub<</X 1>>>>");
		assertEquals("abc", ((PdfStream)d.get("V")).getValue());
		assertEquals(12, d.get("R").getObjectNumber());
		assertArrayEquals(new byte[] {0x41, 0x40}, ((PdfString)d.get("Odd")).getBytes());
		assertTrue(write(d).contains("/Extra null"));
		assertEquals(d, d.copy());
		// Each malformed input must fail: an unclosed array, a stray brace, a bare word, and an
		// unbalanced ')' for the PostScript lexer.
		assertThrows(ParseException.class, () -> parse("[1 2"));
		assertThrows(ParseException.class, () -> parse("}"));
		assertThrows(ParseException.class, () -> parse("word"));
		assertThrows(ParseException.class, new PsLexer(") x".getBytes())::next);
		assertTrue(PdfWhitespace.isWhitespace((byte)'\t') && PdfWhitespace.isWhitespace((byte)'\f') && PdfWhitespace.isWhitespace((byte)0));
	}

	@Test
	void literalStringEscapes() throws Exception {
		// Trace: nested parentheses stay, and \) is a literal ')'. \101 is octal 65, 'A', and \053
		// is '+'; the 7 after it stays because an octal escape takes at most three digits. A
		// backslash before CRLF joins the lines, and a bare CR or a CRLF becomes LF.
		PdfStream s = (PdfStream)parse("(a(b)c\\)\\n\\101\\0537x\\\r\nd\re\r\nf)");
		assertEquals("a(b)c)\nA+7xd\ne\nf", s.getString());
		assertEquals("(a\\(b\\)c\\)\\nA+7xd\\ne\\nf)", write(s));
		// verifyPassword accepts the phrase at the end of the text; the same phrase followed by 2
		// is rejected.
		assertTrue(new PdfStream("hand made; modified using X").verifyPassword("modified using X"));
		assertFalse(new PdfStream("hand made; modified using X2").verifyPassword("modified using X"));
		PdfDictionary names = (PdfDictionary)parse("<</N/a#2Fb>>");
		assertEquals("a/b", ((PdfName)names.get("N")).getName());
		// '/' is a delimiter, so it is written back as #2F.
		assertEquals("/a#2Fb", write(names.get("N")));
	}

	@Test
	void streamLengthsDirectIndirectWrongAndDeferred() throws Exception {
		// Object 2 has an indirect /Length of 5 though its data is nine bytes. Object 4 gives 5
		// for CRLF data. The image gives 1 for three bytes.
		PdfDocumentTest.Pdf pdf = new PdfDocumentTest.Pdf("%PDF-1.4\n")
				.obj(1, "<< /Type /Catalog >>")
				.obj(2, "<< /Length 3 0 R /Filter[] >>\nstream\nabc def x\nendstream")
				.obj(3, "5")
				.obj(4, "<< /Length 5 >>stream\r\nline\r\nendstream")
				.obj(5, "<< /Subtype /Image /Length 1 >>\nstream\nZZ\nendstream");
		PdfDocument doc = new PdfDocument(pdf.end(pdf.xref("/Size 6 /Root 1 0 R")));
		// The indirect length is not used as is: all nine bytes up to endstream are read.
		assertEquals("abc def x", PdfDocumentTest.text(((PdfDictionary)doc.resolveObject(2)).getDecodedStream()));
		// The direct length of 5 is kept, so of "line\r\n" the CR stays and the LF is left out.
		assertEquals("line\r", PdfDocumentTest.text(((PdfDictionary)doc.resolveObject(4)).getRawBytes()));
		PdfDictionary image = (PdfDictionary)doc.resolveObject(5);
		// For the image, the raw data runs to endstream, trailing LF included.
		assertEquals(3, image.getRawLength());
		assertEquals("ZZ\n", PdfDocumentTest.text(image.getRawBytes()));
		// Object 3, referenced only as a length, has no parsed contents in its entry.
		assertNull(doc.getEntry(3).getContents());
		// The length points past the end of the data; the parse must fail with ParseException
		// within five seconds instead of running on.
		PdfInputStream cut = new PdfInputStream("<< /Length 9 >>\nstream\nabc".getBytes());
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(ParseException.class,
				() -> PdfObject.parse(new PdfLexer(cut), cut, new PdfDocument(), true, false, false, false)));
	}
}
