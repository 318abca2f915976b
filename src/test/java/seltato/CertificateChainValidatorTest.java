/*
 * Runs the chain validator on a generated EC chain of root, intermediate and end entity, and on
 * chains built per case, checking the return code, the message list and the collected chain. The
 * fixtures are made once and shared; each validate call resets errs, which assertFails reads
 * afterwards.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateChainValidatorTest {
	static CertificateHolderFixture root, inter, ee;

	@BeforeAll
	static void makeChain() throws Exception {
		CertificateHolderFixture[] chain = CertificateHolderFixture.chain("EC");
		root = chain[0];
		inter = chain[1];
		ee = chain[2];
	}

	private static Vector<String> errs;

	/**
	 * Puts the given fixtures' certificates into a fresh CA store and validates cert at date; the
	 * other flags are false and the two extra lists are thrown away. In these tests the code is 1
	 * for a valid chain, -1 for a missing issuer and -3 for other failures.
	 */
	private static int validate(Certificate cert, Date date, boolean requireQualified, Vector<Certificate> certList,
			CertificateHolderFixture... store) {
		CertificateHolder[] cas = Arrays.stream(store).map(f -> f.holder).toArray(CertificateHolder[]::new);
		errs = new Vector<>();
		return new CertificateChainValidator(new CaCertsAndInfo(cas)).validateCertificateChain(cert, date, errs,
				new Vector<>(), certList, new Vector<>(), false, false, requireQualified, false);
	}

	/**
	 * The validate call in the argument list runs before this body, so errs already holds its
	 * messages.
	 */
	private static void assertFails(int expected, String message, int result) {
		assertEquals(expected, result, errs.toString());
		assertTrue(errs.stream().anyMatch(e -> e.contains(message)), errs + " lacks " + message);
	}

	@Test
	void completeChainEndsAtTheRoot() {
		Vector<Certificate> certList = new Vector<>();
		assertEquals(1, validate(ee.holder, new Date(), false, certList, root, inter));
		assertEquals(List.of(ee.holder, inter.holder, root.holder), certList);
		// One message per certificate: the first names the issuer, the last marks the self-signed
		// root.
		assertEquals(3, errs.size());
		assertTrue(errs.get(0).endsWith("has been issued by \"" + inter.holder.getName() + "\"."), errs.get(0));
		assertTrue(errs.get(2).endsWith("is a self-signed root certificate."), errs.get(2));
		// the store holds anchor copies; the caller's instances stay plain certificates
		assertFalse(inter.holder.isTrustAnchor());
		// A root alone validates, and a null certificate list is accepted.
		assertEquals(1, validate(root.holder, new Date(), false, null, root));
	}

	@Test
	void failureBranches() throws Exception {
		assertFails(-1, "no issuer certificate \"" + inter.holder.getName() + "\" found", validate(ee.holder, new Date(), false, null, root));
		// 5000 days ahead lies past the 1000 days of validity the fixture gives every certificate.
		assertFails(-3, "is valid from", validate(ee.holder, new Date(System.currentTimeMillis() + 5000 * CertificateHolderFixture.DAY), false, null, root, inter));
		assertFails(-3, "not a qualified certificate", validate(ee.holder, new Date(), true, null, root, inter));

		// pathLen -1 gives a certificate with cA false, under which issuing must fail.
		CertificateHolderFixture notCa = CertificateHolderFixture.issue("CN=Not A CA", CertificateHolderFixture.keys("EC"), root, -1, true);
		CertificateHolderFixture issuedByNotCa = CertificateHolderFixture.issue("CN=Bob", CertificateHolderFixture.keys("EC"), notCa, -1, true);
		assertFails(-3, "is no CA certificate", validate(issuedByNotCa.holder, new Date(), false, null, root, notCa));

		// a CA of the same name with another key
		CertificateHolderFixture otherInter = CertificateHolderFixture.issue(inter.name, CertificateHolderFixture.keys("EC"), root, 0, true);
		// otherInter has inter's name but a new key, so ee's authority key identifier does not fit
		// it; Carol has no such identifier, so the failure shows up as a wrong issuer instead.
		assertFails(-3, "authority key identifier", validate(ee.holder, new Date(), false, null, root, otherInter));
		CertificateHolderFixture withoutAki = CertificateHolderFixture.issue("CN=Carol", CertificateHolderFixture.keys("EC"), inter, -1, false);
		assertFails(-3, "has not been issued by", validate(withoutAki.holder, new Date(), false, null, root, otherInter));

		// pathlen 0 at the root, but two CAs below it
		CertificateHolderFixture shortRoot = CertificateHolderFixture.issue("CN=Short Root", CertificateHolderFixture.keys("EC"), null, 0, false);
		CertificateHolderFixture ca = CertificateHolderFixture.issue("CN=Sub CA", CertificateHolderFixture.keys("EC"), shortRoot, Integer.MAX_VALUE, true);
		CertificateHolderFixture leaf = CertificateHolderFixture.issue("CN=Dave", CertificateHolderFixture.keys("EC"), ca, -1, true);
		// The short root allows path length 0, yet Sub CA is a CA certificate below it, which the
		// validator reports as a path that is too long.
		assertFails(-3, "longer than allowed", validate(leaf.holder, new Date(), false, null, shortRoot, ca));
	}
}
