/*
 * Tests PdfDocument's reader on PDFs laid out as text by the nested Pdf builder or rewritten by
 * PDFBox. The cases cover plain files, /Prev chains, linearized files, object and xref streams,
 * hybrid files, each encryption revision, PDFDocEncoding text strings and files without Root or
 * trailer. The static helpers simplePdf, text, content and pdfbox are imported by ObjectWriterTest
 * and PdfEncryptionTest, which rely on CONTENT, on the producer "hand made (test)" and on object
 * numbers 1 to 6. Pdf records each object's offset as it appends it. xref turns the offsets
 * recorded since its last call into a table, so objects must be added before the xref that lists
 * them.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;

class PdfDocumentTest {
	static final String CONTENT = "BT /F1 24 Tf 20 100 Td (Hello) Tj ET";
	/**
	 * Used for both entries of the /ID array. Encrypted variants need an ID, because the file key
	 * depends on it.
	 */
	static final String ID = "<0123456789ABCDEF0123456789ABCDEF>";

	/** Lays out a PDF as text: objects, then xref sections and trailers with the offsets computed. */
	static class Pdf {
		final StringBuilder sb;
		/**
		 * Insertion order fixes the order of the xref entries. Putting an object number again
		 * overwrites its offset but keeps its first position.
		 */
		final Map<Integer, Integer> offsets = new LinkedHashMap<>();

		Pdf(String start) {
			sb = new StringBuilder(start);
		}

		Pdf obj(int n, String body) {
			// The current length in chars is the byte offset, because end encodes ISO-8859-1 with
			// one byte per char.
			offsets.put(n, sb.length());
			sb.append(n).append(" 0 obj\n").append(body).append("\nendobj\n");
			return this;
		}

		/** An xref section of the objects written since the last one, then its trailer. */
		int xref(String trailer) {
			int at = sb.length();
			// Each entry is exactly 20 bytes, ending in CR LF. Object 0 heads the free list with
			// generation 65535.
			sb.append("xref\n0 1\n0000000000 65535 f\r\n");
			// One subsection per object, so numbers need not be contiguous. For example, object 6
			// at offset 300 gives "6 1" and then "0000000300 00000 n".
			offsets.forEach((n, o) -> sb.append(n).append(" 1\n").append(String.format("%010d 00000 n\r\n", o)));
			// Cleared so that the next xref lists only objects written after this one.
			offsets.clear();
			sb.append("trailer\n<<").append(trailer).append(">>\n");
			// Returns the offset of the xref keyword, for startxref or /Prev.
			return at;
		}

		byte[] end(int startxref) {
			sb.append("startxref\n").append(startxref).append("\n%%EOF\n");
			return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		}

		Pdf simpleObjects() {
			// Objects are the catalog, page tree, one page, its content stream, a Type1 font and
			// Info. /Length is CONTENT's char count, which equals its byte count in ISO-8859-1.
			// opensAHandLaidPdf expects the hex /Title to read as "Ti".
			return obj(1, "<< /Type /Catalog /Pages 2 0 R >>").obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
					.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R"
							+ " /Resources << /Font << /F1 5 0 R >> >> >>")
					.obj(4, "<< /Length " + CONTENT.length() + " >>\nstream\n" + CONTENT + "\nendstream")
					.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
					.obj(6, "<< /Producer (hand made \\(test\\)) /Title <FEFF00540069> >>");
		}
	}

	static byte[] simplePdf() {
		Pdf pdf = new Pdf("%PDF-1.4\n").simpleObjects();
		// /Size 7 covers objects 0 to 6.
		return pdf.end(pdf.xref("/Size 7 /Root 1 0 R /Info 6 0 R /ID [" + ID + ID + "]"));
	}

	static String text(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** The decoded content of the first page. */
	static String content(BaseDocument doc) throws ParseException {
		PdfDictionary catalog = (PdfDictionary)doc.xrefChain.getLatestDictionary().getDirect("Root");
		PdfArray kids = (PdfArray)((PdfDictionary)catalog.getDirect("Pages")).getDirect("Kids");
		// The page is resolved by the object number of the first /Kids reference.
		PdfDictionary page = (PdfDictionary)doc.resolveObject(kids.get(0).getObjectNumber());
		return text(((PdfDictionary)page.getDirect("Contents")).getDecodedStream());
	}

	/** PDFBox rewrites the document, encrypted when a key length is given, with object streams when compressed. */
	static byte[] pdfbox(byte[] pdf, String user, int keyLength, boolean aes, boolean compress) throws IOException {
		try (PDDocument d = Loader.loadPDF(pdf)) {
			if (keyLength > 0) {
				// The owner password is always owner, which decryptsEachRevisionWithItsPassword
				// also opens with.
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", user, new AccessPermission());
				policy.setEncryptionKeyLength(keyLength);
				policy.setPreferAES(aes);
				d.protect(policy);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Compression makes PDFBox write object streams and an xref stream, as
			// readsObjectStreamsAndXrefStreams asserts.
			d.save(out, compress ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION);
			return out.toByteArray();
		}
	}

	@Test
	void opensAHandLaidPdf() throws Exception {
		PdfDocument doc = new PdfDocument(simplePdf());
		assertEquals(CONTENT, content(doc));
		assertEquals("hand made (test)", doc.getProducer());
		// An unencrypted file reports -1.
		assertEquals(-1, doc.getPermissions());
		assertEquals("Ti", ((PdfStream)((PdfDictionary)doc.resolveObject(6)).get("Title")).getString());
		assertEquals(3, ((PdfDictionary)doc.resolveObject(3)).indexInDocument());
		// The document gives back exactly the bytes it was read from.
		assertArrayEquals(simplePdf(), doc.toBytes());
	}

	@Test
	void followsThePrevChainAndLinearizedSections() throws Exception {
		byte[] simple = simplePdf();
		// Starting from the whole simple file keeps the recorded offsets absolute. A new object 6
		// replaces the old Info.
		Pdf update = new Pdf(text(simple)).obj(6, "<< /Producer (updated) >>");
		// The +1 skips the newline, so /Prev points at the xref keyword itself.
		int prev = text(simple).indexOf("\nxref\n") + 1;
		PdfDocument doc = new PdfDocument(update.end(update.xref("/Size 7 /Root 1 0 R /Info 6 0 R /Prev " + prev)));
		assertEquals("updated", doc.getProducer());
		assertEquals(CONTENT, content(doc));

		// linearized: startxref names the first-page section; the main section's trailer has no /Root
		Pdf lin = new Pdf("%PDF-1.4\n").obj(7, "<< /Linearized 1 /L 0 /O 3 /N 1 >>");
		// The 10-char placeholder MAIN_XREF_ is later replaced by a 10-digit offset, so no
		// recorded offset shifts.
		int firstPage = lin.xref("/Size 8 /Root 1 0 R /Info 6 0 R /ID [" + ID + ID + "] /Prev MAIN_XREF_");
		lin.sb.append("startxref\n0\n%%EOF\n");
		// The main section is written after the first-page section, and its trailer has no /Root.
		int main = lin.simpleObjects().xref("/Size 7 /ID [" + ID + ID + "]");
		// The file's final startxref names the first-page section.
		doc = new PdfDocument(text(lin.end(firstPage)).replace("MAIN_XREF_", String.format("%010d", main))
				.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(CONTENT, content(doc));
		assertEquals("hand made (test)", doc.getProducer());
		// The latest dictionary is the first-page trailer, not the /Linearized object 7.
		assertFalse(doc.xrefChain.getLatestDictionary().hasKey("Linearized"));
		// ordered again, the section without /Prev comes first and the linearized one is left over: it still goes last
		PdfDictionary latest = doc.xrefChain.getLatestDictionary();
		doc.xrefChain.orderByPrev();
		assertSame(latest, doc.xrefChain.getLatestDictionary());
	}

	@Test
	void readsObjectStreamsAndXrefStreams() throws Exception {
		byte[] compressed = pdfbox(simplePdf(), null, 0, false, true);
		assertTrue(text(compressed).contains("/ObjStm"));
		PdfDocument doc = new PdfDocument(compressed);
		assertEquals(CONTENT, content(doc));
		assertEquals("hand made (test)", doc.getProducer());
	}

	@Test
	void readsAHybridFile() throws Exception {
		// Info lives in an object stream: free in the classic table, given by the XRefStm
		Pdf pdf = new Pdf("%PDF-1.5\n").simpleObjects();
		// "6 0 " is 4 chars, so /First 4 points at the object's opening "<<". The header gives
		// object 6 at relative offset 0.
		String objStm = "6 0 << /Producer (hybrid) >>";
		pdf.obj(7, "<< /Type /ObjStm /N 1 /First 4 /Length " + objStm.length() + " >>\nstream\n" + objStm + "\nendstream");
		// /W [1 2 1] makes each entry 4 bytes: type 2 means compressed, then object stream 7 in
		// two bytes, then index 0. /Index [6 1] assigns this single entry to object 6.
		pdf.obj(8, "<< /Type /XRef /Size 9 /W [1 2 1] /Index [6 1] /Length 4 >>\nstream\n\2\0\7\0\nendstream");
		// /XRefStm must be the xref stream's offset in the file.
		int xrefStm = pdf.offsets.get(8);
		// Object 6 is listed with offset 0, and the replace below turns it into a free entry. Only
		// the xref stream can then locate it.
		pdf.offsets.put(6, 0);
		String hybrid = text(pdf.end(pdf.xref("/Size 9 /Root 1 0 R /Info 6 0 R /XRefStm " + xrefStm)));
		PdfDocument doc = new PdfDocument(hybrid.replace("0000000000 00000 n", "0000000000 00001 f").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("hybrid", doc.getProducer());
		assertEquals(CONTENT, content(doc));
	}

	@Test
	void decryptsEachRevisionWithItsPassword() throws Exception {
		Object[][] cases = {{"user", 40, false}, {"", 128, false}, {"", 128, true}, {"user", 256, true}};
		for (Object[] c : cases) {
			String user = (String)c[0];
			PdfDocument doc = new PdfDocument(pdfbox(simplePdf(), user, (Integer)c[1], (Boolean)c[2], false));
			// Every case expects -4, read from the /P entry PDFBox wrote.
			assertEquals(-4, doc.getPermissions());
			// With a non-empty user password, nothing decrypts until setPassword is called. A
			// wrong password fails too.
			if (!user.isEmpty()) {
				ParseException e = assertThrows(ParseException.class, () -> content(doc));
				assertTrue(e.getMessage().contains("password"), e.getMessage());
				doc.setPassword("wrong");
				assertThrows(ParseException.class, () -> content(doc));
				doc.setPassword(user);
			}
			assertEquals(CONTENT, content(doc), "key length " + c[1]);
			assertEquals("hand made (test)", doc.getProducer());
			// The owner password must open the same content.
			doc.setPassword("owner");
			assertEquals(CONTENT, content(doc));
		}
	}

	@Test
	void readsTextStringsInPdfDocEncoding() throws Exception {
		// Every character here has a PDFDocEncoding code, so PDFBox writes the producer without
		// the FEFF marker, and the reader must map those codes back.
		for (String producer : new String[] {"Bericht 5 \u20ac", "Bericht \u2013 \u201eEntwurf\u201c"}) {
			try (PDDocument d = new PDDocument()) {
				d.addPage(new org.apache.pdfbox.pdmodel.PDPage());
				d.getDocumentInformation().setProducer(producer);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				d.save(out, CompressParameters.NO_COMPRESSION);
				assertFalse(text(out.toByteArray()).contains("FEFF"));
				assertEquals(producer, new PdfDocument(out.toByteArray()).getProducer());
			}
		}
		byte[] bytes = new byte[32]; // 0x80 to 0x9E and 0xA0, as PDFBox reads them
		for (int i = 0; i < 32; i++) {
			// i from 0 to 30 gives 0x80 to 0x9E, and i = 31 gives 0xA0.
			bytes[i] = (byte)(i < 31 ? 0x80 + i : 0xA0);
		}
		assertEquals(new org.apache.pdfbox.cos.COSString(bytes).getString(), new PdfStream(bytes).getString());
		// A non-breaking space must come back unchanged.
		assertEquals("a\u00a0b", new PdfStream("a\u00a0b").getString());
	}

	@Test
	void refusesDocumentsWithoutRootOrTrailer() {
		Pdf pdf = new Pdf("%PDF-1.4\n").obj(1, "<< /Type /Catalog >>");
		// A trailer without /Root is refused with PdfException.
		assertThrows(PdfException.class, () -> new PdfDocument(pdf.end(pdf.xref("/Size 2"))));
		// A file with no xref or trailer at all fails as a ParseException.
		assertThrows(ParseException.class, () -> new PdfDocument("%PDF-1.4\n1 0 obj\n<< >>\nendobj\n".getBytes()));
	}
}
