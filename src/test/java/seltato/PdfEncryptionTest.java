/*
 * Covers decryption paths that PdfDocumentTest leaves out. These are an RC4 file PDFBox writes as
 * revision 2, encryption dictionaries lacking /StmF or /StrF, an AesOutputStream round trip, and
 * an AES-256 revision 5 file laid out by hand. opensWith opens a fresh document for each password
 * and checks the permissions, first-page content and producer. For revision 5, the sha256 and aes
 * helpers build /U, /UE, /O, /OE and the encrypted stream and string from a known file key, so the
 * reader must derive that key from either password.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static seltato.PdfDocumentTest.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;

/** The revisions PdfDocumentTest does not reach: RC4 revision 2 and AES-256 revision 5. */
class PdfEncryptionTest {
	private static final HexFormat HEX = HexFormat.of();

	private static void opensWith(byte[] pdf, int permissions, String... passwords) throws Exception {
		// Each password gets a new PdfDocument, so a key found with an earlier password cannot
		// carry over.
		for (String password : passwords) {
			PdfDocument doc = new PdfDocument(pdf);
			assertEquals(permissions, doc.getPermissions());
			doc.setPassword(password);
			assertEquals(PdfDocumentTest.CONTENT, PdfDocumentTest.content(doc), password);
			assertEquals("hand made (test)", doc.getProducer());
		}
	}

	@Test
	void rc4Revision2() throws Exception {
		// without the revision 3 permissions PDFBox writes revision 2
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument d = Loader.loadPDF(PdfDocumentTest.simplePdf())) {
			// opensWith expects getPermissions to report this same value.
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission(-3844));
			policy.setEncryptionKeyLength(40);
			d.protect(policy);
			d.save(out);
		}
		opensWith(out.toByteArray(), -3844, "user", "owner");
	}

	@Test
	void missingStmFOrStrFMeansIdentity() throws Exception {
		String aes128 = text(pdfbox(simplePdf(), "", 128, true, false));
		// strings still decrypt when streams are Identity, and streams when strings are
		PdfDocument doc = new PdfDocument(aes128.replace("/StmF /StdCF", "            ").getBytes(StandardCharsets.ISO_8859_1));
		// The Info string still decrypts with /StmF gone.
		assertEquals("hand made (test)", doc.getProducer());
		doc = new PdfDocument(aes128.replace("/StrF /StdCF", "            ").getBytes(StandardCharsets.ISO_8859_1));
		// The content stream still decrypts with /StrF gone.
		assertEquals(CONTENT, content(doc));
	}

	@Test
	void aesStreamMakesItsOwnInitVector() throws Exception {
		AesKey key = new AesKey(new byte[32]);
		ByteArrayOutputStream enc = new ByteArrayOutputStream(), dec = new ByteArrayOutputStream();
		// No IV is passed to either stream. Decryption can only recover CONTENT if the encrypting
		// stream writes its IV into enc.
		try (AesOutputStream out = new AesOutputStream(enc, key, true, false)) {
			out.write(CONTENT.getBytes());
		}
		// enc is read only after the first stream is closed, which is when its final padded block
		// can be written.
		try (AesOutputStream out = new AesOutputStream(dec, key, false, false)) {
			out.write(enc.toByteArray());
		}
		assertEquals(CONTENT, dec.toString());
	}

	private static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] p : parts) {
			md.update(p);
		}
		return md.digest();
	}

	/** AES-256-CBC; with padding the IV is put in front, as in PDF strings and streams. */
	private static byte[] aes(byte[] key, byte[] iv, boolean padding, byte[] data) throws Exception {
		// The NoPadding form is used for /UE and /OE, where the 32-byte file key is exactly two
		// blocks. The padded form is used for strings and streams.
		Cipher c = Cipher.getInstance(padding ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return padding ? ByteArrayUtil.concat(iv, c.doFinal(data)) : c.doFinal(data);
	}

	@Test
	void aes256Revision5() throws Exception {
		// the R5 security handler laid out by hand (ISO 32000 extension level 3)
		byte[] fileKey = sha256("file key".getBytes()), zero = new byte[16], iv = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
		byte[] user = "user".getBytes(StandardCharsets.UTF_8), owner = "owner".getBytes(StandardCharsets.UTF_8);
		byte[] uSalt = HEX.parseHex("1111111111111111"), uKeySalt = HEX.parseHex("2222222222222222");
		byte[] oSalt = HEX.parseHex("3333333333333333"), oKeySalt = HEX.parseHex("4444444444444444");
		// /U is 48 bytes: SHA-256 of the password and validation salt, then the 8-byte validation
		// salt, then the 8-byte key salt.
		byte[] u = ByteArrayUtil.concat(ByteArrayUtil.concat(sha256(user, uSalt), uSalt), uKeySalt);
		// /UE is the file key encrypted with SHA-256 of the password and key salt, using a zero
		// IV: 32 bytes.
		byte[] ue = aes(sha256(user, uKeySalt), zero, false, fileKey);
		// The owner hashes also take the whole 48-byte /U as input.
		byte[] o = ByteArrayUtil.concat(ByteArrayUtil.concat(sha256(owner, oSalt, u), oSalt), oKeySalt);
		byte[] oe = aes(sha256(owner, oKeySalt, u), zero, false, fileKey);
		String content = new String(aes(fileKey, iv, true, PdfDocumentTest.CONTENT.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
		// Objects 4 and 6 are put again after simpleObjects. Their recorded offsets move to the
		// encrypted copies, so the xref points there.
		PdfDocumentTest.Pdf pdf = new PdfDocumentTest.Pdf("%PDF-1.4\n").simpleObjects()
				.obj(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")
				.obj(6, "<< /Producer <" + HEX.formatHex(aes(fileKey, iv, true, "hand made (test)".getBytes(StandardCharsets.ISO_8859_1))) + "> >>")
				.obj(7, "<< /Filter /Standard /V 5 /R 5 /Length 256 /P -4 /CF << /StdCF << /CFM /AESV3 /AuthEvent /DocOpen /Length 32 >> >>"
						+ " /StmF /StdCF /StrF /StdCF /O <" + HEX.formatHex(o) + "> /U <" + HEX.formatHex(u) + "> /OE <" + HEX.formatHex(oe)
						+ "> /UE <" + HEX.formatHex(ue) + "> >>");
		String id = PdfDocumentTest.ID;
		// Both passwords must open the file, and /P -4 must come back as the permissions.
		opensWith(pdf.end(pdf.xref("/Size 8 /Root 1 0 R /Info 6 0 R /Encrypt 7 0 R /ID [" + id + id + "]")), -4, "owner", "user");
	}
}
