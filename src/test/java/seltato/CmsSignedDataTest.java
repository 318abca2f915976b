/*
 * Builds CMS SignedData with CmsSignedData, making the signature values outside it with JCA as a
 * card would, and checks each result with BouncyCastle as reference and with the project's own
 * parser and verifier. It also parses signatures made by BouncyCastle (RSA-PSS, DER and BER, time
 * stamps, no certificate), formats signature attributes and reads CRL and OCSP URLs. Building goes
 * sign, which returns a SignerInfo whose digest is what must be signed, then addSignature with the
 * outside value, then getEncodedBytes. An RSA chain and a time-stamping certificate are made once
 * and shared.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmsSignedDataTest {
	/**
	 * Plain ASCII content; its SHA-256 hash is what the detached signature and the time-stamp
	 * token cover.
	 */
	static final byte[] DATA = "Hello, CMS world\n".getBytes(StandardCharsets.US_ASCII);
	static CertificateHolderFixture root, inter, ee, tsa;

	@BeforeAll
	static void makeChain() throws Exception {
		CertificateHolderFixture[] chain = CertificateHolderFixture.chain("RSA");
		root = chain[0];
		inter = chain[1];
		ee = chain[2];
		// A single uri argument gives the TSA certificate a critical timeStamping extended key
		// usage; the intermediate issues it.
		tsa = CertificateHolderFixture.issue("CN=TSA", CertificateHolderFixture.keys("RSA"), inter, -1, true, "tsa");
	}

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/** Signs a digest as an RSA card does: PKCS#1 v1.5 over the DigestInfo. */
	static byte[] rsaSign(PrivateKey key, byte[] digest) throws Exception {
		// NONEwithRSA applies PKCS#1 v1.5 padding to the given bytes without hashing them, so
		// wrapping the SHA-256 digest in a DigestInfo first gives the value SHA256withRSA would
		// give over the data itself.
		Asn1Sequence digestInfo = new Asn1Sequence(true);
		digestInfo.add(new AlgorithmSpec(new AlgorithmId(AlgorithmId.oid("2.16.840.1.101.3.4.2.1")), new Asn1Null()));
		digestInfo.add(new Asn1OctetString(digest));
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(key);
		signature.update(digestInfo.getEncodedBytes());
		return signature.sign();
	}

	/** Verifies with BouncyCastle, the reference; data null for an attached signature. */
	static void assertBouncyCastleVerifies(byte[] cms, byte[] detachedData) throws Exception {
		org.bouncycastle.cms.CMSSignedData signed = null == detachedData ? new org.bouncycastle.cms.CMSSignedData(cms)
				: new org.bouncycastle.cms.CMSSignedData(new CMSProcessableByteArray(detachedData), cms);
		// Only the first signer is checked; its certificate is looked up among the embedded ones
		// by signer identifier, so a signature that carries no matching certificate fails here.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build(cert)));
	}

	static boolean verify(CmsSignedData cms, byte[] digest, Vector<VerificationError> errs) throws Exception {
		// Verifies signer 0 at the current time; digest is null for attached content and the
		// SHA-256 of the content for a detached signature.
		return cms.verifySignature(0, digest, new Date(), false, errs);
	}

	@Test
	void buildRsaSignature() throws Exception {
		// Attached content with no content type given; the signature value is made from
		// si.getDigest with the private key afterwards.
		CmsSignedData cms = new CmsSignedData(DATA, null);
		SignerInfo si = cms.sign(true, null, new RsaKeyReference("SHA256", null), false, ee.holder, true, new Date(),
				null, "Notary", true, null, "1.2.3.4.5", "v");
		cms.addSignature(si, rsaSign(ee.keys.getPrivate(), si.getDigest()));
		byte[] encoded = cms.getEncodedBytes();

		assertBouncyCastleVerifies(encoded, null);
		CmsSignedData parsed = new CmsSignedData(encoded);
		// Parsing and re-encoding give back the very same bytes.
		assertArrayEquals(encoded, parsed.getEncodedBytes());
		Vector<VerificationError> errs = new Vector<>();
		assertTrue(verify(parsed, null, errs), errs.toString());
		// The identity names the issuer and the serial number in lower-case hex after 0x.
		assertEquals("issuer \"" + inter.holder.getName() + "\", SN=0x" + ee.holder.getSerialNumber().toString(16),
				parsed.getSignerIdentity(0));
		// the /Contents of a PDF signature carry zero padding after the DER
		assertEquals(1, new CmsSignedData(java.util.Arrays.copyOf(encoded, encoded.length + 64)).getSignerInfoCount());

		// the chain check of a validator handed in
		assertFalse(parsed.verifySignatureWithoutContent(0, new Date(), new CertificateChainValidator(
				new CaCertsAndInfo(new CertificateHolder[] { root.holder })), false, false, errs));
		// With only the root in the store the intermediate is missing and the validator's message
		// reaches errs; with root and intermediate the check passes.
		assertTrue(errs.get(0).getMessage().contains("no issuer certificate"), errs.toString());
		assertTrue(parsed.verifySignatureWithoutContent(0, new Date(), new CertificateChainValidator(
				new CaCertsAndInfo(new CertificateHolder[] { root.holder, inter.holder })), false, false, new Vector<>()));

		// the content-type attribute names the encapsulated content type
		cms = new CmsSignedData(DATA, new AlgorithmId(AlgorithmId.oid("1.2.840.113549.1.9.16.1.4")));
		// BouncyCastle's verify compares the content-type signed attribute with the encapsulated
		// content type, so the type given to the constructor must appear there.
		si = cms.sign(true, null, new RsaKeyReference("SHA256", null), false, ee.holder, true, null, null, null, false, null, null, null);
		cms.addSignature(si, rsaSign(ee.keys.getPrivate(), si.getDigest()));
		assertBouncyCastleVerifies(cms.getEncodedBytes(), null);
	}

	@Test
	void buildEcdsaAndRsaPssSignatures() throws Exception {
		// An EC end entity under the RSA intermediate: its certificate is signed with
		// SHA256withRSA, its CMS signature with ECDSA.
		CertificateHolderFixture ec = CertificateHolderFixture.issue("CN=EC Signer", CertificateHolderFixture.keys("EC"), inter, -1, true);
		CmsSignedData cms = new CmsSignedData(DATA, null);
		SignerInfo si = cms.sign(true, null, new KeyReference("SHA256", null), false, ec.holder, true, new Date(),
				null, null, false, null, null, null);
		// The raw P1363 r and s are handed to addSignature, and BouncyCastle is expected to accept
		// the result.
		Signature p1363 = Signature.getInstance("NONEwithECDSAinP1363Format");
		p1363.initSign(ec.keys.getPrivate());
		p1363.update(si.getDigest());
		cms.addSignature(si, p1363.sign());
		assertBouncyCastleVerifies(cms.getEncodedBytes(), null);
		assertTrue(verify(new CmsSignedData(cms.getEncodedBytes()), null, new Vector<>()));

		cms = new CmsSignedData(DATA, null);
		// Differs from the PKCS#1 sign call above only in the fourth argument; the value added
		// below is RSASSA-PSS.
		si = cms.sign(true, null, new RsaKeyReference("SHA256", null), true, ee.holder, true, null, null, null, false,
				null, null, null);
		// Item 3 of the SignerInfo is the [0]-tagged signed attributes; CMS computes the signature
		// over their encoding with the SET tag 0x31 in place of the [0] tag, hence the swap before
		// signing.
		byte[] signedAttributes = ((TaggedObject) ((Asn1Sequence) Asn1Parser.parse(si.getEncodedBytes())).get(3)).getEncodedBytes();
		signedAttributes[0] = 0x31;
		Signature pss = Signature.getInstance("RSASSA-PSS");
		// SHA-256 for the hash and for MGF1, a 32-byte salt, trailer field 1.
		pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		pss.initSign(ee.keys.getPrivate());
		pss.update(signedAttributes);
		cms.addSignature(si, pss.sign());
		assertBouncyCastleVerifies(cms.getEncodedBytes(), null);
		assertTrue(new CmsSignedData(cms.getEncodedBytes()).verifySignatureWithoutContent(0, new Date(), null, false, true, new Vector<>()));
	}

	@Test
	void rsaPssWithTheSignaturesOwnParameters() throws Exception {
		// Salt lengths other than 32 mean the verifier must take them from the signature's own
		// parameters; 222 is the most a 2048-bit key allows, as 32 hash bytes plus 222 salt bytes
		// plus 2 fill the 256-byte encoded message.
		for (int salt : new int[] { 20, 222 }) {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSAandMGF1", new PSSParameterSpec("SHA-256", "MGF1",
							MGF1ParameterSpec.SHA256, salt, 1)).setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider())
							.build(ee.keys.getPrivate()), new X509CertificateHolder(ee.holder.getEncoded())));
			generator.addCertificates(new org.bouncycastle.util.CollectionStore<>(List.of(new X509CertificateHolder(ee.holder.getEncoded()))));
			byte[] encoded = generator.generate(new CMSProcessableByteArray(DATA), true).getEncoded();
			Vector<VerificationError> errs = new Vector<>();
			assertTrue(verify(new CmsSignedData(encoded), null, errs), salt + " " + errs);
			// ISO-8859-1 maps each byte to one char, so the index of Hello is its byte offset;
			// flipping one bit of the content must make verification fail.
			encoded[new String(encoded, StandardCharsets.ISO_8859_1).indexOf("Hello")] ^= 1;
			assertFalse(verify(new CmsSignedData(encoded), null, errs));
		}
	}

	@Test
	void detachedSignatureChecksTheMessageDigest() throws Exception {
		// No content here: the SHA-256 of DATA goes to sign instead, and BouncyCastle gets DATA
		// separately.
		CmsSignedData cms = new CmsSignedData(null, null);
		SignerInfo si = cms.sign(true, sha256(DATA), new RsaKeyReference("SHA256", null), false, ee.holder, true,
				new Date(), null, null, false, null, null, null);
		cms.addSignature(si, rsaSign(ee.keys.getPrivate(), si.getDigest()));
		assertBouncyCastleVerifies(cms.getEncodedBytes(), DATA);

		CmsSignedData parsed = new CmsSignedData(cms.getEncodedBytes());
		assertFalse(parsed.hasContent());
		assertTrue(verify(parsed, sha256(DATA), new Vector<>()));
		Vector<VerificationError> errs = new Vector<>();
		// 32 zero bytes serve as a wrong digest; errs then holds just the mismatch message.
		assertFalse(verify(parsed, new byte[32], errs));
		assertEquals("[The message digest does not match the signed content.]", errs.toString());

		// Passing a hash while the CmsSignedData holds its own content is refused with a
		// ParseException.
		Exception e = assertThrows(java.text.ParseException.class, () -> new CmsSignedData(DATA, null).sign(true,
				sha256(DATA), new RsaKeyReference("SHA256", null), false, ee.holder, true, null, null, null, false, null, null, null));
		assertTrue(e.getMessage().startsWith("Do not set messageHash"));
	}

	/** A time-stamp token over DATA made by BouncyCastle, as a ContentInfo. */
	static Asn1Object timeStampToken() throws Exception {
		// BouncyCastle's time-stamp generator needs a JCA certificate, so the fixture's DER is
		// converted.
		java.security.cert.X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(tsa.holder.getEncoded()));
		// The TSA signs with SHA256withRSA, identifies its certificate by a SHA-1 hash and uses
		// policy 1.2.3.4.1, which later shows in the formatted text.
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", tsa.keys.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.2.3.4.1"));
		generator.addCertificates(new JcaCertStore(List.of(cert)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// setCertReq puts the TSA certificate into the token, which covers the SHA-256 of DATA and
		// has serial number 10.
		request.setCertReq(true);
		return Asn1Parser.parse(generator.generate(request.generate(TSPAlgorithms.SHA256, sha256(DATA)),
				BigInteger.TEN, new Date()).toCMSSignedData().getEncoded());
	}

	@Test
	void parseForeignSignaturesWithTimeStamp() throws Exception {
		// The token becomes an unsigned signature-time-stamp attribute of a signature made by
		// BouncyCastle.
		Attribute tst = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(org.bouncycastle.asn1.cms.ContentInfo.getInstance(timeStampToken().getEncodedBytes())));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(tst)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ee.keys.getPrivate()),
						new X509CertificateHolder(ee.holder.getEncoded())));
		generator.addCertificates(new org.bouncycastle.util.CollectionStore<>(List.of(new X509CertificateHolder(ee.holder.getEncoded()))));
		org.bouncycastle.cms.CMSSignedData signed = generator.generate(new CMSProcessableByteArray(DATA), true);

		// The DER and the BER encoding of one signature must each parse, give DATA as content and
		// verify.
		for (byte[] encoded : new byte[][] { signed.getEncoded("DER"), signed.getEncoded("BER") }) {
			CmsSignedData cms = new CmsSignedData(encoded);
			assertEquals(1, cms.getSignerInfoCount());
			assertArrayEquals(DATA, cms.getContent());
			Vector<VerificationError> errs = new Vector<>();
			assertTrue(verify(cms, null, errs), errs.toString());
			assertTrue(cms.toString().contains("time stamp policy = 1.2.3.4.1"), cms.toString());
		}

		// No addCertificates call here, so the SignedData carries no certificate, and verify is
		// expected to throw VerificationException rather than return false.
		generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				ee.keys.getPrivate(), new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(ee.holder.getEncoded()))));
		CmsSignedData withoutCertificate = new CmsSignedData(generator.generate(new CMSProcessableByteArray(DATA), true).getEncoded());
		assertThrows(VerificationException.class, () -> verify(withoutCertificate, null, new Vector<>()));
	}

	@Test
	void signatureAttributes() throws Exception {
		// A SET with the token as its one value; format is expected to show the attribute OID and
		// genTime, and the token verifies as SignedData on its own.
		Asn1Sequence set = new Asn1Sequence(false);
		set.add(timeStampToken());
		SignatureTimeStamp timeStamp = new SignatureTimeStamp(set);
		String text = timeStamp.format("", true);
		assertTrue(text.contains("1.2.840.113549.1.9.16.2.14") && text.contains("genTime = "), text);
		assertTrue(timeStamp.getTimeStamp().verifySignature(0, null, new Date(), false, new Vector<>()));

		// Hand-built policy: a SEQUENCE of the policy OID and a SEQUENCE of hash algorithm and
		// 4-byte hash, inside a one-value SET; format prints the hash as hex 01020304.
		Asn1Sequence policy = new Asn1Sequence(true);
		policy.add(new AlgorithmId(AlgorithmId.oid("1.3.6.1.4.1.99.1")));
		Asn1Sequence hash = new Asn1Sequence(true);
		hash.add(new AlgorithmSpec(new AlgorithmId(AlgorithmId.oid("2.16.840.1.101.3.4.2.1")), new Asn1Null()));
		hash.add(new Asn1OctetString(new byte[] { 1, 2, 3, 4 }));
		policy.add(hash);
		Asn1Sequence policySet = new Asn1Sequence(false);
		policySet.add(policy);
		text = new SignaturePolicyIdentifier(policySet).format("", true);
		assertTrue(text.contains("Signature policy ID = 1.3.6.1.4.1.99.1") && text.contains("hashValue = 01020304"), text);

		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		// An OCSP response signed by the intermediate, whose public key serves as responder ID,
		// reporting the end entity's serial as good.
		BasicOCSPResp basic = new JcaBasicOCSPRespBuilder(inter.keys.getPublic(), digests.get(CertificateID.HASH_SHA1))
				.addResponse(new CertificateID(digests.get(CertificateID.HASH_SHA1), new X509CertificateHolder(inter.holder.getEncoded()),
						ee.holder.getSerialNumber()), CertificateStatus.GOOD)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(inter.keys.getPrivate()), null, new Date());
		// Revocation values: a SEQUENCE holding an explicitly [1]-tagged SEQUENCE with the basic
		// OCSP response, placed in a one-value SET.
		Asn1Sequence responses = new Asn1Sequence(true);
		responses.add(Asn1Parser.parse(basic.getEncoded()));
		Asn1Sequence revocationValues = new Asn1Sequence(true);
		revocationValues.add(new TaggedObject(responses, 1, false));
		Asn1Sequence revocationSet = new Asn1Sequence(false);
		revocationSet.add(revocationValues);
		LtesRevocationValues ltes = new LtesRevocationValues(revocationSet);
		assertEquals(1, ltes.getOcspResponses().size());
		text = ltes.format("", true);
		assertTrue(text.contains("SN=0x" + ee.holder.getSerialNumber().toString(16) + ": good"), text);

		// set changes after timeStamp was built; with a second value the constructor refuses it
		// with the exact message below.
		set.add(new Asn1Null());
		Exception e = assertThrows(java.text.ParseException.class, () -> new SignatureTimeStamp(set));
		assertEquals("SignatureTimeStamp attribute shall have only one value.", e.getMessage());
	}

	@Test
	void accessUrls() throws Exception {
		// The end entity yields its CRL URL, then its OCSP URL; the root, with neither extension,
		// yields an empty array, while a certificate from the intermediate without uris yields
		// null.
		assertArrayEquals(new String[] { "http://crl.example.test/inter.crl", "http://ocsp.example.test/" },
				CmsSignedData.getAccessUrls(ee.holder));
		assertArrayEquals(new String[0], CmsSignedData.getAccessUrls(root.holder));
		CertificateHolderFixture plain = CertificateHolderFixture.issue("CN=Plain", CertificateHolderFixture.keys("EC"), inter, -1, true);
		assertNull(CmsSignedData.getAccessUrls(plain.holder));

		// An attribute certificate for the end entity, issued in the intermediate's name, valid
		// for a day, with one attribute and a CRL distribution point; GeneralName tag 6 is a URI.
		X509v2AttributeCertificateBuilder builder = new X509v2AttributeCertificateBuilder(
				new AttributeCertificateHolder(new X509CertificateHolder(ee.holder.getEncoded())),
				new AttributeCertificateIssuer(new X500Name(inter.name)), BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + CertificateHolderFixture.DAY));
		builder.addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new org.bouncycastle.asn1.DERUTF8String("Notary"));
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(6, "http://crl.example.test/ac.crl"))), null, null) }));
		AttributeCertificate ac = new AttributeCertificate(builder.build(
				new JcaContentSignerBuilder("SHA256withRSA").build(inter.keys.getPrivate())).getEncoded());
		// Passed along with the certificate, its CRL URL comes after the certificate's two URLs.
		assertTrue(ac.isIssuedBy(inter.holder));
		assertArrayEquals(new String[] { "http://crl.example.test/inter.crl", "http://ocsp.example.test/", "http://crl.example.test/ac.crl" },
				CmsSignedData.getAccessUrls(ee.holder, Collections.enumeration(List.of(ac))));
	}
}
