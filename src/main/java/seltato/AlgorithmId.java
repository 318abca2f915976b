/*
 * Holds an OBJECT IDENTIFIER as its contents octets only. oid() turns dotted text into base-128
 * subidentifiers, and every constant here is built with it when the class loads. toDisplayString
 * turns the octets back into dotted text. A parsed identifier is tested against a constant by
 * comparing bytes in matches. DIGESTS links a digest name to its digest OID, its RSA, ECDSA and
 * DSA signature OIDs, and its output length. The inherited encode puts a tag 6 header in front of
 * getEncoded.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * ASN.1 OBJECT IDENTIFIER. The constants hold the contents octets of the identifiers.
 */
public class AlgorithmId extends Asn1Object {
  public static final byte[] DATA_OID = oid("1.2.840.113549.1.7.1");
  public static final byte[] SIGNED_DATA_OID = oid("1.2.840.113549.1.7.2");
  public static final byte[] CONTENT_TYPE_OID = oid("1.2.840.113549.1.9.3");
  public static final byte[] MESSAGE_DIGEST_OID = oid("1.2.840.113549.1.9.4");
  public static final byte[] SIGNING_TIME_OID = oid("1.2.840.113549.1.9.5");
  public static final byte[] COUNTER_SIGNATURE_OID = oid("1.2.840.113549.1.9.6");
  public static final byte[] COMMITMENT_TYPE_OID = oid("1.2.840.113549.1.9.16.2.16");
  public static final byte[] PROOF_OF_ORIGIN_OID = oid("1.2.840.113549.1.9.16.6.1");
  public static final byte[] PROOF_OF_APPROVAL_OID = oid("1.2.840.113549.1.9.16.6.5");
  public static final byte[] CLAIMED_ROLE_OID = oid("2.5.4.72");
  public static final byte[] SIGNATURE_TIMESTAMP_OID = oid("1.2.840.113549.1.9.16.2.14");
  public static final byte[] SIGNATURE_POLICY_ID_OID = oid("1.2.840.113549.1.9.16.2.15");
  public static final byte[] REVOCATION_VALUES_OID = oid("1.2.840.113549.1.9.16.2.24");
  public static final byte[] RSA_SIGNATURE_OID = oid("1.2.840.113549.1.1.1");
  public static final byte[] DSA_SIGNATURE_OID = oid("1.2.840.10040.4.3");
  public static final byte[] RSA_PSS_OID = oid("1.2.840.113549.1.1.10");
  public static final byte[] ECDSA_SHA1_OID = oid("1.2.840.10045.4.1");
  public static final byte[] ECDSA_SHA224_OID = oid("1.2.840.10045.4.3.1");
  public static final byte[] ECDSA_SHA256_OID = oid("1.2.840.10045.4.3.2");
  public static final byte[] ECDSA_SHA384_OID = oid("1.2.840.10045.4.3.3");
  public static final byte[] ECDSA_SHA512_OID = oid("1.2.840.10045.4.3.4");
  public static final byte[] ECDSA_SHA3_224_OID = oid("2.16.840.1.101.3.4.3.9");
  public static final byte[] ECDSA_SHA3_256_OID = oid("2.16.840.1.101.3.4.3.10");
  public static final byte[] ECDSA_SHA3_384_OID = oid("2.16.840.1.101.3.4.3.11");
  public static final byte[] ECDSA_SHA3_512_OID = oid("2.16.840.1.101.3.4.3.12");
  public static final byte[] SHA1 = oid("1.3.14.3.2.26");
  public static final byte[] SUBJECT_KEY_IDENTIFIER = oid("2.5.29.14");
  public static final byte[] BASIC_CONSTRAINTS_OID = oid("2.5.29.19");
  public static final byte[] CRL_DISTRIBUTION_POINTS_OID = oid("2.5.29.31");
  public static final byte[] AUTHORITY_KEY_IDENTIFIER = oid("2.5.29.35");
  public static final byte[] FRESHEST_CRL_OID = oid("2.5.29.46");
  public static final byte[] AUTHORITY_INFO_ACCESS_OID = oid("1.3.6.1.5.5.7.1.1");
  public static final byte[] SUBJECT_INFO_ACCESS_OID = oid("1.3.6.1.5.5.7.1.11");
  public static final byte[] CERT_GENERATION_DATE = oid("1.3.36.8.3.1");

  /**
   * These identifiers are package-private, so only code in this package can compare against them.
   */
  static final byte[] SIGNING_CERTIFICATE_V2_OID = oid("1.2.840.113549.1.9.16.2.47");
  static final byte[] SIGNER_ATTR_OID = oid("1.2.840.113549.1.9.16.2.18");
  static final byte[] MGF1_OID = oid("1.2.840.113549.1.1.8");
  static final byte[] QC_STATEMENTS_OID = oid("1.3.6.1.5.5.7.1.3");
  static final byte[] QC_COMPLIANCE_OID = oid("0.4.0.1862.1.1");
  static final byte[] QC_SSCD_OID = oid("0.4.0.1862.1.4");
  static final byte[] RESTRICTION_OID = oid("1.3.36.8.3.8");
  static final byte[] OCSP_ACCESS_OID = oid("1.3.6.1.5.5.7.48.1");
  static final byte[] SHA256 = oid("2.16.840.1.101.3.4.2.1");

  /**
   * One row per digest: name, digest OID, RSA, ECDSA and DSA signature OID, hash length.
   */
  static final Object[][] DIGESTS = {
    { "SHA1", SHA1, oid("1.2.840.113549.1.1.5"), ECDSA_SHA1_OID, DSA_SIGNATURE_OID, 20 },
    { "SHA224", oid("2.16.840.1.101.3.4.2.4"), oid("1.2.840.113549.1.1.14"), ECDSA_SHA224_OID, oid("2.16.840.1.101.3.4.3.1"), 28 },
    { "SHA256", SHA256, oid("1.2.840.113549.1.1.11"), ECDSA_SHA256_OID, oid("2.16.840.1.101.3.4.3.2"), 32 },
    { "SHA384", oid("2.16.840.1.101.3.4.2.2"), oid("1.2.840.113549.1.1.12"), ECDSA_SHA384_OID, oid("2.16.840.1.101.3.4.3.3"), 48 },
    { "SHA512", oid("2.16.840.1.101.3.4.2.3"), oid("1.2.840.113549.1.1.13"), ECDSA_SHA512_OID, oid("2.16.840.1.101.3.4.3.4"), 64 },
  };

  /**
   * Contents octets with no tag or length, kept exactly as given; getEncoded and getOidBytes
   * return this same array.
   */
  private final byte[] oidBytes;

  /**
   * Takes contents octets as produced by oid() or read from a parsed element; no check is made
   * that they form a valid identifier.
   */
  public AlgorithmId(byte[] oidContents) {
    this.oidBytes = oidContents;
  }

  /**
   * Encodes a dotted object identifier into its contents octets.
   */
  public static byte[] oid(String dotted) {
    // The first two arcs share one subidentifier, 40 × first + second, so the loop starts at the
    // second part and folds the first into it. For "1.2.840" this gives 42 = 0x2A, then 840 as
    // 0x86 0x48. A string with only one part produces an empty array.
    String[] parts = dotted.split("\\.");
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    for (int i = 1; i < parts.length; i++) {
      BigInteger arc = new BigInteger(parts[i]);
      if (i == 1) {
        arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(parts[0])));
      }
      // Number of 7-bit groups, with a minimum of one so an arc of 0 still writes a single 0x00
      // byte. For example, 840 has 10 bits, giving (10 + 6) / 7 = 2 groups.
      int groups = Math.max(1, (arc.bitLength() + 6) / 7);
      for (int g = groups - 1; g >= 0; g--) {
        // Groups are written most significant first. Every group except the last gets bit 0x80 as
        // a continuation mark: 840 splits into 6 | 0x80 = 0x86 and 72 = 0x48.
        int b = arc.shiftRight(7 * g).intValue() & 0x7f;
        bo.write(g > 0 ? b | 0x80 : b);
      }
    }
    return bo.toByteArray();
  }

  /**
   * Compares contents octets only, so a constant matches an identifier parsed from DER with the
   * same arcs.
   */
  public boolean matches(byte[] oid) {
    return Arrays.equals(oidBytes, oid);
  }

  public byte[] getOidBytes() {
    return oidBytes;
  }

  @Override
  protected int getTagNumber() {
    // Universal tag 6 is OBJECT IDENTIFIER; encode uses it to build the identifier octet.
    return 6;
  }

  @Override
  public byte[] getEncoded() {
    // Returns only the contents octets; encode adds the identifier and length in front.
    return oidBytes;
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder sb = new StringBuilder();
    BigInteger arc = BigInteger.ZERO;
    // Collects 7 bits from each byte until a byte without 0x80 ends one subidentifier, which
    // reverses the grouping in oid().
    for (int i = 0; i < oidBytes.length; i++) {
      arc = arc.shiftLeft(7).or(BigInteger.valueOf(oidBytes[i] & 0x7f));
      if ((oidBytes[i] & 0x80) == 0) {
        if (sb.length() == 0) {
          // The first subidentifier holds two arcs. Below 80 the first arc is value / 40, so 42
          // becomes "1.2". At 80 or above the first arc is 2 and the rest is the second arc, so 85
          // becomes "2.5".
          int firstArc = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
          sb.append(firstArc).append('.').append(arc.subtract(BigInteger.valueOf(40L * firstArc)));
        } else {
          sb.append('.').append(arc);
        }
        arc = BigInteger.ZERO;
      }
    }
    // The indent is added only when this object starts a line.
    return (first ? indent : "") + sb;
  }
}
