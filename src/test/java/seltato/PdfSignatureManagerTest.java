/*
 * Drives PdfSignatureManager on small PDFs and parses the update it writes to check the result.
 * pdf lays out numbered objects with a matching xref table. prepare calls the manager's steps in a
 * fixed order and returns the output, which must start with the unchanged input bytes; fill
 * applies form field values the same way. The tests cover a new signature field on the last page,
 * reuse of an empty signature field, a blank page appended to a deep page tree, and filling text,
 * check box and radio fields.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class PdfSignatureManagerTest {

	/** Lays out a PDF with the objects 1..n (1 is the catalog) and a computed xref table. */
	static byte[] pdf(String... objects) {
		// Each xref entry records an object's offset before the object is appended. "%PDF-1.7\n"
		// is nine characters, so object 1 sits at 0000000009. Entry 0 is the free head and /Size
		// counts it, so n objects give n + 1.
		StringBuilder b = new StringBuilder("%PDF-1.7\n");
		StringBuilder x = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f\r\n");
		for (int i = 0; i < objects.length; i++) {
			x.append(String.format("%010d 00000 n\r\n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// startxref must point at the xref keyword, which starts where the last object ends.
		int start = b.length();
		b.append(x).append("trailer\n<</Size " + (objects.length + 1) + "/Root 1 0 R/ID[<0102><0304>]>>\nstartxref\n" + start + "\n%%EOF\n");
		// ISO-8859-1 keeps one byte per char, so offsets counted in chars equal byte offsets.
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Two pages with different MediaBox values; object 4, the second page, takes the signature in
	 * the first test.
	 */
	static final String[] TWO_PAGES = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]>>" };

	/**
	 * Writes a declared field of SignatureSettings by reflection, private or not.
	 */
	static void set(SignatureSettings s, String field, Object value) throws Exception {
		Field f = SignatureSettings.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(s, value);
	}

	/**
	 * Literal strings parse to PdfStream, so text values are read through it.
	 */
	static String text(PdfObject o) {
		return ((PdfStream) o).getString();
	}

	/** Runs the preparation steps of a caller and returns the update. */
	static byte[] prepare(byte[] in, SignatureSettings s, Date date) throws Exception {
		PdfDocument doc = new PdfDocument(in);
		// The manager adds its changes to this writer, and encodeUpdate produces the output from
		// it.
		ObjectWriter writer = new ObjectWriter(doc);
		PdfSignatureManager m = new PdfSignatureManager(doc, writer);
		m.registerAnnotation(s);
		m.setSignDate(date);
		m.setSignDate(date, true);
		m.setSignatureMetadata(s);
		m.getOrCreatePage(s);
		m.prepareAppearance(s);
		m.setSignatureValue(s);
		m.createSignatureAppearance(s, date, 0, true);
		m.mergePendingFields(s);
		// The returned bytes begin with the input, followed by the appended objects, as the first
		// test checks.
		return writer.encodeUpdate(0);
	}

	@Test
	void preparesSignatureFieldOnLastPage() throws Exception {
		byte[] in = pdf(TWO_PAGES);
		SignatureSettings s = new SignatureSettings();
		ContactInfoBuilder.applyContactInfo(s, 0, "Max Mustermann", null, null, null, null, null, null, null);
		// A fixed time makes the M and ModDate values and the appearance text predictable.
		byte[] out = prepare(in, s, new Date(1000036800000L)); // 2001-09-09 12:00 UTC
		// The input is unchanged at the start of the output, so the signature goes into an
		// incremental update.
		assertArrayEquals(in, Arrays.copyOf(out, in.length));

		PdfDocument doc = new PdfDocument(out);
		List<FormField> fields = doc.getFields();
		assertEquals(1, fields.size());
		assertTrue(fields.get(0) instanceof PdfSignatureField);
		assertEquals("Signature1", fields.get(0).getName());
		PdfDictionary w = fields.get(0).getDictionary();
		assertTrue(w.get("Subtype").isName("Widget"));
		assertTrue(w.get("FT").isName("Sig"));
		// The default rectangle is 220 by 70 at the origin of the last page; /P 4 is that page's
		// object number.
		assertArrayEquals(new int[] { 0, 0, 220, 70 }, ((PdfArray) w.get("Rect")).toIntArray());
		assertEquals(4, w.get("P").getObjectNumber());
		PdfDictionary v = w.getTyped("V", PdfDictionary.class);
		assertTrue(text(v.get("M")).startsWith("D:200109"));
		assertEquals("Max Mustermann", text(v.get("Description")));
		String ap = new String(w.getTyped("AP", PdfDictionary.class).getTyped("N", PdfDictionary.class).getDecodedStream(), StandardCharsets.ISO_8859_1);
		// The name passed to applyContactInfo appears hex-encoded and is drawn with Tj.
		assertTrue(ap.contains("<4D6178204D75737465726D616E6E> Tj"), ap);
		assertTrue(ap.contains("<446174653A20323030312D30392D"), ap); // "Date: 2001-09-"

		PdfDictionary page = doc.getPage(1).getDictionary();
		assertTrue(page.getTyped("Annots", PdfArray.class).contains(w.toReference()));
		PdfDictionary catalog = (PdfDictionary) doc.xrefChain.getLatestDictionary().getDirect("Root");
		PdfDictionary acroForm = catalog.getTyped("AcroForm", PdfDictionary.class);
		// 3 sets bits 1 and 2 of SigFlags, SignaturesExist and AppendOnly.
		assertEquals(3, ((PdfInteger) acroForm.get("SigFlags")).intValue());
		assertTrue(acroForm.getTyped("Fields", PdfArray.class).contains(w.toReference()));
		PdfDictionary trailer = doc.xrefChain.getLatestDictionary();
		assertTrue(text(trailer.getTyped("Info", PdfDictionary.class).get("ModDate")).startsWith("D:200109"));
		// The second file identifier in the trailer equals what getExtraData returns for these
		// settings.
		assertArrayEquals(s.getExtraData(), ((PdfString) trailer.getTyped("ID", PdfArray.class).get(1)).getBytes());
	}

	@Test
	void usesExistingEmptySignatureField() throws Exception {
		// Object 4 is a signature widget without a value, listed in the AcroForm and in page 3's
		// Annots.
		byte[] in = pdf("<</Type/Catalog/Pages 2 0 R/AcroForm<</Fields[4 0 R]>>>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/Annots[4 0 R]>>", "<</FT/Sig/T(Sig A)/Rect[10 10 110 60]/Subtype/Widget/P 3 0 R>>");
		// The field name goes into the settings field called fontName; the asserts below show that
		// field Sig A is signed and no new field is created.
		SignatureSettings s = new SignatureSettings();
		set(s, "fontName", "Sig A");
		ContactInfoBuilder.applyContactInfo(s, 0, "Stra\u00dfe \u20ac 1", null, null, null, null, null, null, null);
		PdfDocument doc = new PdfDocument(prepare(in, s, new Date()));
		// In the appearance checked below, WinAnsi writes ß as DF and the euro sign as 80; ASCII
		// stays as is.
		assertEquals(1, doc.getFields().size());
		PdfDictionary f = doc.getFieldDict("Sig A");
		assertEquals(1, ((PdfInteger) f.get("Ff")).intValue());
		assertNotNull(f.getTyped("V", PdfDictionary.class).get("M"));
		// The BBox comes from Rect [10 10 110 60]: width 110 − 10 = 100 and height 60 − 10 = 50,
		// placed at the origin.
		assertArrayEquals(new int[] { 0, 0, 100, 50 }, ((PdfArray) f.getTyped("AP", PdfDictionary.class).getTyped("N", PdfDictionary.class).get("BBox")).toIntArray());
		assertEquals(1, doc.getPage(0).getDictionary().getTyped("Annots", PdfArray.class).size());
		// the appearance writes WinAnsi bytes for /Helv; the existing field is merged into the AcroForm once
		assertTrue(appearance(f).contains("<53747261DF6520802031> Tj"), appearance(f));
		PdfDictionary acroForm = ((PdfDictionary) doc.xrefChain.getLatestDictionary().getDirect("Root")).getTyped("AcroForm", PdfDictionary.class);
		assertEquals(3, ((PdfInteger) acroForm.get("SigFlags")).intValue());
		// The field already listed stays once; no second reference is added.
		assertEquals(1, acroForm.getTyped("Fields", PdfArray.class).size());
	}

	@Test
	void appendsBlankPageForPageValues13To18() throws Exception {
		// a three-level page tree: every Pages node up to the root counts the new page
		byte[] in = pdf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[7 0 R]/Count 2>>",
				"<</Type/Pages/Parent 7 0 R/Kids 5 0 R/Count 2/MediaBox[0 0 200 300]>>", "<</Type/Page/Parent 3 0 R>>", "[4 0 R 6 0 R]",
				"<</Type/Page/Parent 3 0 R>>", "<</Type/Pages/Parent 2 0 R/Kids[3 0 R]/Count 2>>");
		// Page tree: root node 2 → node 7 → node 3 → pages 4 and 6. Node 3's Kids is the indirect
		// array object 5, and node 3 alone carries the MediaBox.
		SignatureSettings s = new SignatureSettings();
		set(s, "page", 13);
		// Page 13 makes the manager append a new last page instead of using an existing one.
		PdfDocument doc = new PdfDocument(prepare(in, s, new Date()));
		// The first page's Parent is node 3, and each step up reaches node 7, then node 2; each
		// Count rises from 2 to 3.
		PdfDictionary pages = doc.getPage(0).getDictionary().getTyped("Parent", PdfDictionary.class);
		assertEquals(3, ((PdfInteger) pages.get("Count")).intValue());
		assertEquals(3, ((PdfInteger) pages.getTyped("Parent", PdfDictionary.class).get("Count")).intValue());
		assertEquals(3, ((PdfInteger) pages.getTyped("Parent", PdfDictionary.class).getTyped("Parent", PdfDictionary.class).get("Count")).intValue());
		PdfDictionary blank = doc.getPage(2).getDictionary();
		// The blank page carries the 200 by 300 box that node 3 held for its pages.
		assertArrayEquals(new int[] { 0, 0, 200, 300 }, blank.getTyped("MediaBox", PdfArray.class).toIntArray());
		// Its content stream holds only q Q, and its first annotation is the new signature field.
		assertEquals("q Q", new String(blank.getTyped("Contents", PdfDictionary.class).getDecodedStream()).trim());
		assertEquals(doc.getFieldDict("Signature1").toReference(), blank.getTyped("Annots", PdfArray.class).get(0));
	}

	/**
	 * Helvetica font dictionary used as /Helv in the form's /DR.
	 */
	static final String HELV = "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>";
	/**
	 * A three-byte stream used for every appearance state.
	 */
	static final String ON_OFF = "<</Length 3>>stream\nq Q\nendstream";

	/**
	 * Applies the entries through applyFieldValues and parses the resulting update again; the
	 * boolean is passed through as given.
	 */
	static PdfDocument fill(byte[] in, boolean ff, FormFieldEntry... entries) throws Exception {
		PdfDocument doc = new PdfDocument(in);
		ObjectWriter writer = new ObjectWriter(doc);
		new PdfSignatureManager(doc, writer).applyFieldValues(entries, ff);
		return new PdfDocument(writer.encodeUpdate(0));
	}

	/**
	 * Decodes the normal appearance stream from the field's AP.
	 */
	static String appearance(PdfDictionary field) throws Exception {
		return new String(field.getTyped("AP", PdfDictionary.class).getTyped("N", PdfDictionary.class).getDecodedStream(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void fillsTextCheckBoxAndRadioFields() throws Exception {
		// Object 4 is a text widget whose DA size is 0. Object 5 is a check box with states Off
		// and Yes. Object 6 is a radio parent with Ff 49152, bits 15 and 16 (NoToggleToOff and
		// Radio), whose kids 7 and 8 have the on states A and B.
		byte[] in = pdf("<</Type/Catalog/Pages 2 0 R/AcroForm<</Fields[4 0 R 5 0 R 6 0 R]/DR<</Font<</Helv 9 0 R>>>>>>>>",
				"<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R/Annots[4 0 R 5 0 R 7 0 R 8 0 R]>>",
				"<</FT/Tx/T(name)/Subtype/Widget/Rect[10 10 110 30]/DA(/Helv 0 Tf 0 g)>>",
				"<</FT/Btn/T(agree)/Subtype/Widget/Rect[10 40 30 60]/AP<</N<</Off 10 0 R/Yes 10 0 R>>>>/AS/Off>>",
				"<</FT/Btn/Ff 49152/T(choice)/Kids[7 0 R 8 0 R]>>",
				"<</Parent 6 0 R/Subtype/Widget/Rect[10 70 30 90]/AP<</N<</A 10 0 R/Off 10 0 R>>>>/AS/Off>>",
				"<</Parent 6 0 R/Subtype/Widget/Rect[40 70 60 90]/AP<</N<</B 10 0 R/Off 10 0 R>>>>/AS/Off>>", HELV, ON_OFF);
		// The radio kid is addressed by a suffixed kid name; the kid whose on state is B is
		// chosen.
		PdfDocument doc = fill(in, true, new FormFieldEntry("name", "Max"), new FormFieldEntry("agree", "true"),
				new FormFieldEntry("choice.B_SecSignRB", "true"));

		PdfDictionary name = doc.getFieldDict("name");
		assertEquals("Max", text(name.get("V")));
		String ap = appearance(name);
		// DA size 0 means the size is computed: height 30 − 10 = 20, 0.7 × 20 = 14, capped at 12.
		assertTrue(ap.contains("/Helv 12.0 Tf 0 g\n<4d6178> Tj"), ap);
		PdfDictionary agree = doc.getFieldDict("agree");
		// "true" switches the check box to its state other than Off, in both V and AS.
		assertTrue(agree.get("V").isName("Yes") && agree.get("AS").isName("Yes"));
		assertTrue(doc.getFieldDict("choice.A_SecSignRB").get("AS").isName("Off"));
		assertTrue(doc.getFieldDict("choice.B_SecSignRB").get("AS").isName("B"));
		// Only kid B gets its on state; A stays Off, and the parent's V records B.
		assertTrue(doc.getFieldDict("choice").get("V").isName("B"));
	}

	@Test
	void fieldNamesOnStatesAndFontFallback() throws Exception {
		// person is the parent of name, ja and plain; ja's on state is Ja, and plain has no
		// appearance dictionary.
		byte[] in = pdf("<</Type/Catalog/Pages 2 0 R/AcroForm<</Fields[4 0 R]/DR<</Font<</Helv 9 0 R>>>>>>>>",
				"<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R>>", "<</T(person)/Kids[5 0 R 6 0 R 7 0 R]>>",
				"<</Parent 4 0 R/FT/Tx/T(name)/Rect[0 0 100 40]/DA(/F9 0 Tf 0 g)>>",
				"<</Parent 4 0 R/FT/Btn/T(ja)/AP<</N<</Off 10 0 R/Ja 10 0 R>>>>>>",
				"<</Parent 4 0 R/FT/Btn/T(plain)>>", "<<>>", HELV, ON_OFF);
		PdfDocument doc = fill(in, false, new FormFieldEntry("person.name", "\u00e4"), new FormFieldEntry("person.ja", "true"),
				new FormFieldEntry("person.plain", "true"));
		// Only the three terminal fields are counted, not the parent.
		assertEquals(3, doc.getFields().size());
		// the DA font /F9 is not in /DR: the first font of /DR is used, size min(12, 0.7 * 40)
		assertTrue(appearance(doc.getFieldDict("person.name")).contains("/Helv 12.0 Tf 0 g\n<e4> Tj"));
		// For "true" the on state is taken from the appearance names, here Ja rather than Yes.
		assertTrue(doc.getFieldDict("person.ja").get("AS").isName("Ja"));
		// Without an appearance dictionary the value becomes Yes.
		assertTrue(doc.getFieldDict("person.plain").get("V").isName("Yes"));
	}

	@Test
	void fillsFieldsWhoseWidgetIsAKid() throws Exception {
		// agree has its widget as kid 5 and city has widget 7; name is field and widget in one
		// dictionary.
		byte[] in = pdf("<</Type/Catalog/Pages 2 0 R/AcroForm<</Fields[4 0 R 6 0 R 8 0 R]/DR<</Font<</Helv 9 0 R>>>>/DA(/Helv 0 Tf 0 g)>>>>",
				"<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R/Annots[5 0 R 7 0 R 8 0 R]>>",
				"<</FT/Btn/T(agree)/Kids[5 0 R]>>", "<</Parent 4 0 R/Subtype/Widget/Rect[10 40 30 60]/AP<</N<</Off 10 0 R/Yes 10 0 R>>>>/AS/Off>>",
				"<</FT/Tx/T(city)/V(Alt)/Kids[7 0 R]>>", "<</Parent 6 0 R/Subtype/Widget/Rect[10 70 110 90]>>",
				"<</FT/Tx/T(name)/Subtype/Widget/Rect[10 10 110 30]>>", HELV, ON_OFF);
		PdfDocument doc = fill(in, true, new FormFieldEntry("name", "Max"), new FormFieldEntry("agree", "true"));
		// a field whose kids are widgets only is terminal: a check box, not a radio group; a text field without /Rect keeps its appearance
		assertEquals("Max", text(doc.getFieldDict("name").get("V")));
		assertTrue(doc.getFieldDict("agree").get("V").isName("Yes"));
		// The kid widget 5 gets AS Yes while V is set on the parent field.
		assertTrue(((PdfDictionary) doc.getObject(5)).get("AS").isName("Yes"));
		PdfDictionary catalog = (PdfDictionary) doc.xrefChain.getLatestDictionary().getDirect("Root");
		// The Fields array keeps its three entries; filling adds none.
		assertEquals(3, catalog.getTyped("AcroForm", PdfDictionary.class).getTyped("Fields", PdfArray.class).size());
	}
}
