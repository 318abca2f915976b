/*
 * Checks the ASN.1 reader and writer against hand-written DER and BER bytes: length forms,
 * indefinite lengths read back and written as DER, SET ordering, refusal of malformed input,
 * object identifiers, time values and the DigestInfo helpers. Most checks parse bytes, re-encode
 * them and compare with the expected DER.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Asn1ParserTest {

	/**
	 * Spaces are removed first, so test bytes can be grouped by ASN.1 element.
	 */
	static byte[] hex(String text) {
		return HexFormat.of().parseHex(text.replace(" ", ""));
	}

	@Test
	void derLengthForms() throws Exception {
		// Each length hits one DER length form: 5 fits in one byte, 200 needs 81 then c8, and 300
		// needs 82 then 012c; for 200 the whole encoding is 3 header bytes plus 200 content bytes,
		// 203 in all.
		int[] lengths = { 5, 200, 300 };
		String[] headers = { "0405", "0481c8", "0482012c" };
		for (int i = 0; i < lengths.length; i++) {
			byte[] encoded = new Asn1OctetString(new byte[lengths[i]]).getEncodedBytes();
			// Compares only the header, taking as many bytes as the expected hex has digit pairs.
			assertEquals(headers[i], HexFormat.of().formatHex(encoded, 0, headers[i].length() / 2));
			assertEquals(headers[i].length() / 2 + lengths[i], encoded.length);
			assertEquals(lengths[i], ((Asn1OctetString) Asn1Parser.parse(encoded)).getOctets().length);
		}
	}

	@Test
	void berIndefiniteLengthsAreReadAndWrittenAsDer() throws Exception {
		// SET { INTEGER 5 } with an end-of-contents marker: the marker is no item
		Asn1Sequence set = (Asn1Sequence) Asn1Parser.parse(hex("3180 020105 0000"));
		assertEquals(1, set.size());
		// The indefinite length 80 comes back as the definite length 03 of the one three-byte
		// item.
		assertArrayEquals(hex("3103 020105"), set.getEncodedBytes());
		// nested indefinite lengths and a constructed OCTET STRING in segments
		Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(hex("3080 a080 2480 04024142 040143 0000 0000 020101 0000"));
		// The two OCTET STRING segments AB and C are joined into one primitive value; its DER is 5
		// bytes, the [0] header makes 7, and the 3-byte INTEGER brings the outer length to 0a.
		assertEquals(2, seq.size());
		assertArrayEquals("ABC".getBytes(), ((Asn1OctetString) ((TaggedObject) seq.get(0)).getObject()).getOctets());
		assertArrayEquals(hex("300a a005 0403414243 020101"), seq.getEncodedBytes());
	}

	@Test
	void setsAreSortedInDerSequencesAreNot() {
		Asn1Object[] items = { new Asn1Integer(BigInteger.valueOf(5)), new Asn1OctetString(new byte[] { 1 }),
				new Asn1Integer(BigInteger.ONE) };
		Asn1Sequence set = new Asn1Sequence(false);
		Asn1Sequence seq = new Asn1Sequence(true);
		for (Asn1Object item : items) {
			set.add(item);
			seq.add(item);
		}
		// The SET comes out ordered by encoding, 020101 before 020105 before 040101, while the
		// SEQUENCE keeps the order of adding; three 3-byte items give the length 09.
		assertArrayEquals(hex("3109 020101 020105 040101"), set.getEncodedBytes());
		assertArrayEquals(hex("3009 020105 040101 020101"), seq.getEncodedBytes());
	}

	@Test
	void malformedInputIsRefused() {
		// Refused inputs include a trailing byte after a complete element and lengths that run
		// past the available bytes, at the outer and at the inner level.
		assertThrows(ParseException.class, () -> Asn1Parser.parse(hex("020101 00")));
		assertThrows(ParseException.class, () -> Asn1Parser.parse(hex("1f2201 00")));
		assertThrows(ParseException.class, () -> Asn1Parser.parse(hex("3005 020101")));
		assertThrows(ParseException.class, () -> Asn1Parser.parse(hex("3003 020201")));
	}

	@Test
	void objectIdentifiersAndTimes() throws Exception {
		assertArrayEquals(hex("2a864886f70d010702"), AlgorithmId.SIGNED_DATA_OID);
		assertEquals("1.2.840.113549.1.7.2", new AlgorithmId(AlgorithmId.SIGNED_DATA_OID).toString());
		// An OID built from dotted text survives encoding and parsing; the arc 999 under 2 gives
		// the first subidentifier 2 * 40 + 999 = 1079, which needs more than one byte.
		assertEquals("2.999.3", Asn1Parser.parse(new AlgorithmId(AlgorithmId.oid("2.999.3")).getEncodedBytes()).toString());

		// GeneralizedTime (tag 0x18) keeps milliseconds, UTCTime (tag 0x17) may leave out seconds,
		// and a UTCTime year of 50 lies before the epoch, hence the negative value; an offset in
		// place of Z is refused.
		assertEquals(1796919702123L, time(0x18, "20261210162142.123Z").getTime());
		assertEquals(1796919660000L, time(0x17, "2612101621Z").getTime());
		assertEquals(-631152000000L, time(0x17, "500101000000Z").getTime());
		assertThrows(ParseException.class, () -> time(0x17, "261210162142+0100"));
	}

	static java.util.Date time(int tag, String text) throws ParseException {
		// Builds the element by hand with a one-byte length, so texts must stay under 128
		// characters; the round trip also checks that the time re-encodes to the same bytes.
		byte[] der = new byte[text.length() + 2];
		der[0] = (byte) tag;
		der[1] = (byte) text.length();
		System.arraycopy(text.getBytes(), 0, der, 2, text.length());
		Asn1Time time = (Asn1Time) Asn1Parser.parse(der);
		assertArrayEquals(der, time.getEncodedBytes());
		return time.getDate();
	}

	@Test
	void digestInfoAlgorithmCheck() throws Exception {
		// A SHA-1 DigestInfo with NULL parameters is accepted for SHA-1, refused for another
		// algorithm, and bare digest bytes that form no DigestInfo are refused too.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(new byte[0]);
		Asn1Sequence digestInfo = new Asn1Sequence(true);
		digestInfo.add(new AlgorithmSpec(new AlgorithmId(AlgorithmId.SHA1), new Asn1Null()));
		digestInfo.add(new Asn1OctetString(sha1));
		SecurityUtil.verifyDigestAlgorithm(digestInfo.getEncodedBytes(), new AlgorithmId(AlgorithmId.SHA1));
		assertArrayEquals(sha1, SecurityUtil.decodeDigestInfo(digestInfo.getEncodedBytes(), null).getDigest());
		assertThrows(ParseException.class, () -> SecurityUtil.verifyDigestAlgorithm(digestInfo.getEncodedBytes(),
				new AlgorithmId(AlgorithmId.oid("2.16.840.1.101.3.4.2.1"))));
		assertThrows(ParseException.class, () -> SecurityUtil.verifyDigestAlgorithm(sha1, new AlgorithmId(AlgorithmId.SHA1)));
	}
}
