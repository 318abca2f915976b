/*
 * Tests incremental updates written by ObjectWriter. update adds a signature dictionary, an edited
 * copy of the Info dictionary and a compressed stream to a PdfDocument, then encodes them. check
 * reopens the bytes with PdfDocument and reads each added value back, and checkWithPdfbox reads
 * the same bytes with PDFBox. The tests run this round trip in both cross-reference formats, as a
 * second update stacked on the first, for each encryption variant that PdfDocumentTest.pdfbox
 * produces, and for a document ObjectWriter builds from nothing. update and both checks share
 * REASON and AP, so changing either constant changes what all three expect.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static seltato.PdfDocumentTest.*;

import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class ObjectWriterTest {
	/**
	 * Holds a character outside ISO-8859-1, so the /Reason text string cannot be written as plain
	 * Latin-1 bytes and still read back equal.
	 */
	static final String REASON = "5 \u20ac";
	/**
	 * encryptsNewStringsAndStreamsWithTheFileKey asserts that this text never appears literally in
	 * the output, so the stream's stored bytes must differ from it.
	 */
	static final String AP = "q 1 0 0 1 0 0 cm Q";

	/** Adds a signature dictionary, a copied Info with /ModDate and a Flate stream, and encodes the update. */
	static byte[] update(PdfDocument doc, int xrefFormat) throws Exception {
		ObjectWriter w = new ObjectWriter(doc);
		PdfDictionary sig = new PdfDictionary(doc);
		sig.put("Type", new PdfName("/Sig"));
		sig.put("Reason", new PdfStream(REASON));
		PdfArray arr = new PdfArray();
		arr.add(new PdfString(new byte[] {1, 2, 3}));
		sig.put("Arr", arr);
		// The copy keeps the original /Producer, which check still expects. Adding it must make
		// the latest trailer's /Info lead to this copy, because check reads /ModDate through that
		// trailer.
		PdfDictionary info = ((PdfDictionary)w.getTrailer().getDirect("Info")).copy();
		info.put("ModDate", new PdfStream("D:20260101120000Z"));
		w.addObject(info);
		PdfDictionary ap = new PdfDictionary(doc);
		// Per the helper's doc comment this makes a Flate stream, and check compares only
		// getDecodedStream, so the stored bytes need not equal AP.
		ap.setData(AP.getBytes(), true);
		// An extra integer entry that must survive encoding next to the stream's own keys. check
		// expects 7 back.
		ap.put("Length1", new PdfInteger(7));
		// addObject returns the new object's location, which becomes an indirect reference from
		// the catalog. check finds /Sig and /AP only through Root, so the catalog change has to be
		// part of the update.
		w.getRootCatalog().put("Sig", new ObjectLocation(w.addObject(sig)));
		w.getRootCatalog().put("AP", new ObjectLocation(w.addObject(ap)));
		// 0 writes a classic xref table and 1 writes an xref stream, as the /XRef assertion in
		// writesAnIncrementalUpdateInBothXrefFormats shows.
		return w.encodeUpdate(xrefFormat);
	}

	static void check(PdfDocument doc) throws Exception {
		PdfDictionary root = (PdfDictionary)doc.xrefChain.getLatestDictionary().getDirect("Root");
		PdfDictionary sig = (PdfDictionary)root.getDirect("Sig");
		assertEquals(REASON, ((PdfStream)sig.get("Reason")).getString());
		assertArrayEquals(new byte[] {1, 2, 3}, ((PdfString)((PdfArray)sig.get("Arr")).get(0)).getBytes());
		assertEquals(AP, text(((PdfDictionary)root.getDirect("AP")).getDecodedStream()));
		assertEquals(7, ((PdfDictionary)root.getDirect("AP")).getIntEntry("Length1"));
		PdfDictionary info = (PdfDictionary)doc.xrefChain.getLatestDictionary().getDirect("Info");
		assertEquals("D:20260101120000Z", info.get("ModDate").toString());
		assertEquals("hand made (test)", doc.getProducer());
		// Confirms that the original page tree and content stream still resolve through the new
		// section.
		assertEquals(CONTENT, content(doc));
	}

	/** PDFBox reads the update and decrypts what it holds. */
	static void checkWithPdfbox(byte[] pdf, String password) throws Exception {
		// An empty password opens unencrypted files and files whose user password is empty.
		try (PDDocument d = Loader.loadPDF(pdf, password)) {
			COSDictionary sig = d.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("Sig"));
			assertEquals(REASON, sig.getString(COSName.REASON));
			assertArrayEquals(new byte[] {1, 2, 3}, ((COSString)((COSArray)sig.getDictionaryObject("Arr")).get(0)).getBytes());
			assertEquals("hand made (test)", d.getDocumentInformation().getProducer());
		}
	}

	@Test
	void writesAnIncrementalUpdateInBothXrefFormats() throws Exception {
		for (int format : new int[] {0, 1}) {
			byte[] original = simplePdf();
			byte[] out = update(new PdfDocument(original), format);
			// An incremental update only appends: the original bytes must be an unchanged prefix
			// of the output.
			assertArrayEquals(original, Arrays.copyOf(out, original.length));
			assertEquals(format == 1, text(out).contains("/XRef"));
			check(new PdfDocument(out));
			checkWithPdfbox(out, "");
			// a second update on top of the first
			check(new PdfDocument(update(new PdfDocument(out), 1 - format)));
		}
	}

	@Test
	void encryptsNewStringsAndStreamsWithTheFileKey() throws Exception {
		// Columns are user password, key length, AES flag and the xref format used for the update.
		// The format alternates, so both formats are encrypted at least once.
		Object[][] cases = {{"user", 40, false, 0}, {"", 128, false, 1}, {"", 128, true, 0}, {"user", 256, true, 1}};
		for (Object[] c : cases) {
			PdfDocument doc = new PdfDocument(pdfbox(simplePdf(), (String)c[0], (Integer)c[1], (Boolean)c[2], false));
			doc.setPassword((String)c[0]);
			// AES takes a fresh initialization vector for each string or stream, RC4 has none
			assertEquals(!(Boolean)c[2], Arrays.equals(doc.encryptBytes(AP.getBytes(), 9, 0, false), doc.encryptBytes(AP.getBytes(), 9, 0, false)));
			byte[] out = update(doc, (Integer)c[3]);
			// AP is checked absent from the whole file, proving the new stream was encrypted with
			// the file key rather than written in clear.
			assertFalse(text(out).contains(AP));
			PdfDocument reread = new PdfDocument(out);
			reread.setPassword((String)c[0]);
			check(reread);
			checkWithPdfbox(out, (String)c[0]);
		}
	}

	@Test
	void writesANewDocument() throws Exception {
		for (int format : new int[] {0, 1}) {
			// With no document given, the writer starts a new one that has its own catalog and
			// page tree.
			ObjectWriter w = new ObjectWriter();
			PdfDictionary extra = new PdfDictionary(w.getDocument());
			extra.put("Note", new PdfStream("added"));
			w.getRootCatalog().put("Extra", w.getDocument().addObject(extra));
			PdfDictionary font = (PdfDictionary)PdfLexerTest.parse("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>");
			// Asking twice for the same dictionary must return the identical instance, so equal
			// objects are stored only once.
			assertSame(w.getCachedObject(font), w.getCachedObject(font));
			byte[] out = w.encodeUpdate(format);
			// A new document gets a full header, here version 1.7, rather than being appended to
			// existing bytes.
			assertTrue(text(out).startsWith("%PDF-1.7\n"));
			PdfDocument doc = new PdfDocument(out);
			PdfDictionary root = (PdfDictionary)doc.xrefChain.getLatestDictionary().getDirect("Root");
			assertTrue(root.isType("Catalog"));
			assertTrue(((PdfDictionary)root.getDirect("Pages")).isType("Pages"));
			assertEquals("added", ((PdfDictionary)root.getDirect("Extra")).get("Note").toString());
			// With no Info supplied, the writer sets this default producer, and PDFBox must read
			// the same value.
			assertEquals("Example Document Writer", doc.getProducer());
			try (PDDocument d = Loader.loadPDF(out)) {
				assertEquals("Example Document Writer", d.getDocumentInformation().getProducer());
			}
		}
	}
}
