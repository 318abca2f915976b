import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import seltato.*;

/**
 * Signs a PDF with a soft key (PKCS#12) as a caller of seltato would, then validates the signature.
 * Usage: SignPdfExample in.pdf out.pdf key.p12 password
 */
public class SignPdfExample {

	public static void main(String[] args) throws Exception {
		byte[] in = Files.readAllBytes(Path.of(args[0]));
		String password = args[3];

		// the sign unit of the soft key; it is ready at once. The factory reads the OID names from a resource archive.
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(archive)) {
			jar.putNextEntry(new ZipEntry("oids.properties"));
			jar.write(SignPdfExample.class.getResourceAsStream("/oids.properties").readAllBytes());
		}
		ReaderSignUnitFactory factory = new ReaderSignUnitFactory(new LogConfig(new Properties()), new JarArchive(archive.toByteArray()), null);
		SignUnit unit = factory.initSoftKeySignUnits(new KeyMaterial(Files.readAllBytes(Path.of(args[2])), null), password,
				null, null, null, null)[0];
		CertificateHolder cert = new CertificateHolder(unit.getSigner().readCertificate());

		// the signature field: the calls of PdfSignatureManager in the order they depend on each other
		PdfDocument doc = new PdfDocument(in);
		ObjectWriter writer = new ObjectWriter(doc);
		PdfSignatureManager manager = new PdfSignatureManager(doc, writer);
		SignatureSettings settings = new SignatureSettings();
		ContactInfoBuilder.applyContactInfo(settings, 0, "Signed by " + cert.getSubject().getName(), null, null, null, null, null, null, null);
		Date now = new Date();
		manager.registerAnnotation(settings);
		manager.setSignDate(now);
		manager.setSignDate(now, true);
		manager.setSignatureMetadata(settings);
		manager.getOrCreatePage(settings);
		manager.prepareAppearance(settings);
		manager.createSignatureAppearance(settings, now, 0, true);
		manager.mergePendingFields(settings);

		// the signature dictionary with placeholders for /ByteRange and /Contents
		PdfDictionary sig = manager.getSignatureDict();
		sig.put("Type", new PdfName("/Sig"));
		sig.put("Filter", new PdfName("/Adobe.PPKLite"));
		sig.put("SubFilter", new PdfName("/adbe.pkcs7.detached"));
		sig.put("ByteRange", new PdfArray(0, 1000000000, 1000000000, 1000000000));
		sig.put("Contents", new PdfString(new byte[8192]));
		byte[] pdf = writer.encodeUpdate(0);

		// the real /ByteRange: everything but the hex string of /Contents
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		int contents = text.lastIndexOf("<" + "00".repeat(8192) + ">"), end = contents + 2 + 2 * 8192;
		int byteRange = text.lastIndexOf("[", text.indexOf("1000000000", text.lastIndexOf("/ByteRange")));
		int byteRangeEnd = text.indexOf("]", byteRange) + 1;
		String range = "[0 " + contents + " " + end + " " + (pdf.length - end) + "]";
		byte[] rangeBytes = String.format("%-" + (byteRangeEnd - byteRange) + "s", range).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(rangeBytes, 0, pdf, byteRange, rangeBytes.length);

		// the digest of the byte ranges, the CMS (detached) and its signature by the sign unit
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(pdf, 0, contents);
		md.update(pdf, end, pdf.length - end);
		CmsSignedData cms = new CmsSignedData(null, null);
		SignerInfo signerInfo = cms.sign(true, md.digest(), new RsaKeyReference("SHA256", null), false, cert, true, now,
				null, null, false, null, null, null);
		cms.addSignature(signerInfo, unit.sign(signerInfo.getDigest(), password.getBytes(StandardCharsets.UTF_8)));
		byte[] hex = HexUtils.encode(cms.getEncodedBytes()).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(hex, 0, pdf, contents + 1, hex.length);
		Files.write(Path.of(args[1]), pdf);

		// re-open the signed PDF and validate its signature; PdfSignature prints its CMS as an ASN.1 dump, so the signer is
		// read from the signature dictionary's CMS
		PdfDocument signed = new PdfDocument(Files.readAllBytes(Path.of(args[1])));
		Vector<PdfSignature> signatures = new Vector<>();
		boolean valid = signed.validate(signatures);
		FormField field = signed.getFields().get(signed.getFields().size() - 1); // the new field comes last
		PdfString cmsHex = field.getDictionary().getTyped("V", PdfDictionary.class).getTyped("Contents", PdfString.class);
		System.out.println("Signatures found: " + signatures.size() + ", valid: " + valid);
		System.out.println("Signer: " + new CmsSignedData(cmsHex.getBytes()).getSignerIdentity(0));
	}
}
