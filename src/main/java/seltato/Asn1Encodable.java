package seltato;

/**
 * An object that can be written as a complete ASN.1 DER element.
 */
public interface Asn1Encodable {
  /**
   * Returns the whole encoding: identifier, length and contents octets.
   */
  byte[] getEncodedBytes();
}
