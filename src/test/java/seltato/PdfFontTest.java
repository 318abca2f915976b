/*
 * Builds small PDFs with the pdf helper of PdfSignatureManagerTest, wraps a font dictionary in
 * PdfFont, and checks what it reports and how encodeHex turns text into a hex string. Built-in and
 * simple fonts give one byte per character. A composite font gives two bytes per character, looked
 * up through its ToUnicode CMap. The last test checks the FontHelper width tables and how
 * TextUtils measures and wraps text with them.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class PdfFontTest {

	@Test
	void encodesWithBuiltInFont() throws Exception {
		PdfDocument doc = new PdfDocument(PdfSignatureManagerTest.pdf(PdfSignatureManagerTest.TWO_PAGES));
		// FontHelper builds the Helvetica dictionary for the document rather than parsing it, so
		// it has no descriptor and no embedded program, as the next asserts show.
		PdfFont font = new PdfFont(doc, FontHelper.createHelveticaFont("Helv", doc));
		assertEquals("Helvetica", font.getBaseName());
		assertEquals(2, font.getEncodingType());
		assertTrue(font.isBuiltIn());
		assertFalse(font.hasToUnicode() || font.hasEmbeddedProgram() || font.isCidFont());
		assertEquals("<4869>", font.encodeHex("Hi"));
	}

	@Test
	void encodesWithToUnicodeCMapOfCidFont() throws Exception {
		// The CMap is all ASCII, so cmap.length() below equals its byte count in the ISO-8859-1
		// file and serves as the stream's /Length.
		String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
				+ "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
				+ "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "2 beginbfchar\n<0003> <0048>\n<0004> <0069> endbfchar\n"
				+ "2 beginbfrange\n<0010> <0012> <0041>\n<0020> <0021> [<0062> <00E4>]\nendbfrange\nendcmap end end";
		PdfDocument doc = new PdfDocument(PdfSignatureManagerTest.pdf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R>>",
				"<</Type/Font/Subtype/Type0/BaseFont/ABCDEF+Test/Encoding/Identity-H/DescendantFonts[5 0 R]/ToUnicode 6 0 R>>",
				"<</Type/Font/Subtype/CIDFontType2/BaseFont/ABCDEF+Test/CIDToGIDMap/Identity/FontDescriptor 7 0 R>>",
				"<</Length " + cmap.length() + ">>stream\n" + cmap + "\nendstream",
				"<</Type/FontDescriptor/FontName/ABCDEF+Test/Flags 4/FontFile2 8 0 R>>", "<</Length 4>>stream\nabcd\nendstream"));
		// Object 4 is the Type0 font, with descendant object 5 and ToUnicode stream object 6. In
		// the trace below, the bfrange <0010> <0012> <0041> gives A=0010, B=0011 and C=0012. The
		// array form maps b to 0020 and ä to 0021. z has no mapping and is written as its code
		// point 007a.
		PdfFont font = new PdfFont(doc, (PdfDictionary) doc.getObject(4));
		assertEquals("Test", font.getBaseName());
		assertTrue(font.hasToUnicode() && font.hasEmbeddedProgram() && font.isCidFont());
		assertFalse(font.isBuiltIn());
		// bfchar H i, bfrange A..C counted up, bfrange with an array b ä, unmapped z
		assertEquals("<0003000400100011001200200021007a>", font.encodeHex("HiABCb\u00e4z"));
	}

	@Test
	void encodesSimpleFontWithLoadedProgramInTwoDigits() throws Exception {
		PdfDocument doc = new PdfDocument(PdfSignatureManagerTest.pdf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R>>", "<</Type/Font/Subtype/TrueType/BaseFont/Test/Encoding/WinAnsiEncoding/FontDescriptor 5 0 R>>",
				"<</Type/FontDescriptor/FontName/Test/Flags 32/FontFile3 6 0 R>>", "<</Subtype/OpenType/Length 4>>stream\nabcd\nendstream"));
		// The TrueType font with WinAnsiEncoding is simple, so "Hi" gives one byte, two hex
		// digits, per character, even with an OpenType program embedded through FontFile3.
		PdfFont font = new PdfFont(doc, (PdfDictionary) doc.getObject(4));
		assertTrue(font.hasEmbeddedProgram());
		assertFalse(font.isCidFont());
		assertEquals("<4869>", font.encodeHex("Hi"));
	}

	@Test
	void measuresAndWrapsText() {
		// ALT_WIDTHS and WIDTHS are indexed by the character code, in units of the font size.
		assertEquals(0.667f, FontHelper.ALT_WIDTHS['A']);
		assertEquals(0.722f, FontHelper.WIDTHS['A']);
		// WinAnsi 160 and 173 are the space and the hyphen
		assertArrayEquals(new float[] { .278f, .333f, .278f, .333f },
				new float[] { FontHelper.ALT_WIDTHS[160], FontHelper.ALT_WIDTHS[173], FontHelper.WIDTHS[160], FontHelper.WIDTHS[173] });
		// Neither the prefix ending in '+' nor the ',Bold' suffix stops the name from being
		// recognized.
		assertTrue(FontHelper.isBuiltInFont("ABCDEF+Arial,Bold") && FontHelper.isBuiltInFont("ZapfDingbats"));
		assertFalse(FontHelper.isBuiltInFont("DejaVuSans"));
		assertEquals("4D6178", TextUtils.encodeText("Max", null));
		// the width of "AA" in Helvetica and Helvetica-Bold at size 10
		assertEquals(13.34f, TextUtils.textWidth(10, "AA", false), 0.001f);
		// Trace: false uses ALT_WIDTHS, 2 × 0.667 × 10 = 13.34; true uses WIDTHS, 2 × 0.722 × 10 =
		// 14.44.
		assertEquals(14.44f, TextUtils.textWidth(10, "AA", true), 0.001f);

		// At size 10 and width 100 the text breaks at the space after the comma into two lines.
		List<String> lines = TextUtils.wrapLines("Max Mustermann, Beispiel GmbH", 100, 10, true);
		assertEquals(List.of("Max Mustermann,", "Beispiel GmbH"), lines);
		// a word without break characters is cut hard and loses no character
		lines = TextUtils.wrapLines("max.mustermann@example.com", 50, 10, true);
		assertEquals("max.mustermann@example.com", String.join("", lines));
		for (String line : lines) {
			// Each cut piece must fit in 50, measured as its ALT_WIDTHS sum times the size 10.
			assertTrue(line.chars().mapToDouble(c -> FontHelper.ALT_WIDTHS[c] * 10).sum() <= 50, line);
		}
	}
}
