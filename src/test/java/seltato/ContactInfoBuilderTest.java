/*
 * Tests ContactInfoBuilder, which composes a signature's description from name parts and location
 * fields, and SignatureSettings' page and position, which PdfDocument.getPageBounds turns into a
 * signature box.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContactInfoBuilderTest {

	/**
	 * Fixes the location, department and organisation and passes null for the other two fields, so
	 * each case varies only the type, description, common name and surname.
	 */
	static String describe(int type, String description, String commonName, String surname) {
		SignatureSettings s = new SignatureSettings();
		ContactInfoBuilder.applyContactInfo(s, type, description, commonName, null, surname, null, "Berlin", "IT", "Beispiel GmbH");
		return s.getDescription();
	}

	@Test
	void composesDescription() {
		assertEquals("Max Mustermann, Beispiel GmbH", describe(4, null, "Max Mustermann", null));
		assertEquals("Signed by me", describe(0, "Signed by me", "Max Mustermann", null));
		assertEquals("Max Mustermann, Berlin, IT, Beispiel GmbH", describe(22, null, "Max Mustermann", null));
		// surname, else the first name part after a title; title, else the last part
		assertEquals("Muster", describe(2, null, "Dr. Max Mustermann", "Muster"));
		assertEquals("Max", describe(2, null, "Dr. Max Mustermann", null));
		assertEquals("Mustermann", describe(3, null, "Mustermann, Max", null));
		assertEquals("Max Mustermann", describe(25, null, "Max Mustermann", null));
	}

	@Test
	void pageAndPosition() throws Exception {
		SignatureSettings s = new SignatureSettings();
		// Unset settings give page index -1 and zero offsets.
		assertArrayEquals(new int[] { -1, 0, 0 }, s.getPageAndPosition());
		PdfSignatureManagerTest.set(s, "page", 11020);
		assertArrayEquals(new int[] { 0, 10, 20 }, s.getPageAndPosition());

		// page 1 of a 595 x 842 page: 10 % of the free height from below, 20 % of the free width from the left
		PageBounds b = new PdfDocument(PdfSignatureManagerTest.pdf(PdfSignatureManagerTest.TWO_PAGES)).getPageBounds(s);
		assertEquals(0, b.getPageIndex());
		assertEquals(3, b.getPage().getDictionary().getObjectNumber());
		// Worked numbers for the 220-wide box: (595 - 220) * 0.2 = 75 for minX, and (842 - 70) *
		// 0.1 = 77.2 for minY.
		assertEquals((595 - 220) * 0.2f, b.minX(), 0.01);
		assertEquals((842 - 70) * 0.1f, b.minY(), 0.01);
		assertEquals(220, b.width());
	}
}
