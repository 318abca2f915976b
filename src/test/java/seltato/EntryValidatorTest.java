/*
 * Tests PdfDocument.validate on PDFs made in memory: pdf() builds a one-page file and, if asked,
 * adds a detached CMS signature in an incremental update. The tests then verify it as made, with
 * one signed byte altered, unsigned, and with a shifted byte range. validate() adds each signature
 * it finds to the vector it is given.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class EntryValidatorTest {

	/** A one-page PDF with the Producer "seltato test", unsigned or signed (adbe.pkcs7.detached, SHA-256, RSA, self-signed). */
	static byte[] pdf(boolean signed) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.getDocumentInformation().setProducer("seltato test");
			// No compression keeps the objects as plain text, so the Producer string and the
			// /ByteRange array can be found and edited as bytes.
			doc.save(out, CompressParameters.NO_COMPRESSION);
		}
		if (!signed) {
			return out.toByteArray();
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name dn = new X500Name("CN=Test Signer");
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(0), new Date(4102444800000L), dn, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		// The document is loaded from a copy of the buffer, so the buffer can be emptied;
		// saveIncremental then writes the original bytes plus the signature update into it.
		try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
			PDSignature sig = new PDSignature();
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			// The callback receives the bytes covered by the byte range; generate(..., false)
			// leaves them out of the CMS, which carries only the signer info and the certificate.
			doc.addSignature(sig, content -> {
				try {
					CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
					gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()), cert));
					gen.addCertificate(cert);
					return gen.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
				} catch (Exception e) {
					// The signing callback may only throw IOException, so the checked exceptions
					// from BouncyCastle are wrapped.
					throw new IOException(e);
				}
			});
			out.reset();
			doc.saveIncremental(out);
		}
		return out.toByteArray();
	}

	static boolean validate(byte[] pdf, Vector<PdfSignature> v) throws Exception {
		// Returns the overall result and adds each signature found to v.
		return new PdfDocument(pdf).validate(v);
	}

	@Test
	void validatesSignedPdf() throws Exception {
		Vector<PdfSignature> v = new Vector<>();
		assertTrue(validate(pdf(true), v));
		assertEquals(1, v.size());
	}

	@Test
	void rejectsChangedUnsignedAndBadRanges() throws Exception {
		byte[] signed = pdf(true);
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and
		// converting back restores every byte unchanged.
		String text = new String(signed, StandardCharsets.ISO_8859_1);

		// one changed byte inside the signed range: the signature is found and does not verify
		byte[] changed = signed.clone();
		// The Producer value lies in the first revision, inside the signed range, so one changed
		// letter breaks the digest while the file still parses.
		changed[text.indexOf("seltato test")] = 'S';
		Vector<PdfSignature> v = new Vector<>();
		assertFalse(validate(changed, v));
		assertEquals(1, v.size());

		v.clear();
		assertFalse(validate(pdf(false), v));
		assertTrue(v.isEmpty());

		// a byte range that does not start at 0 is not read
		byte[] shifted = text.replace("/ByteRange [0 ", "/ByteRange [1 ").getBytes(StandardCharsets.ISO_8859_1);
		assertFalse(validate(shifted, v));
		assertTrue(v.isEmpty());
	}
}
