/*
 * Keeps OCTET STRING octets exactly as passed in, returning that same array from both getOctets
 * and getEncoded, so later changes to the array show in every later encoding.
 */
package seltato;

import java.io.IOException;

/**
 * ASN.1 OCTET STRING.
 */
public class Asn1OctetString extends Asn1Object {
  private final byte[] octets;

  public Asn1OctetString(byte[] octets) {
    this.octets = octets;
  }

  /**
   * Returns the octets of this string.
   */
  public byte[] getOctets() throws IOException {
    return octets;
  }

  @Override
  protected int getTagNumber() {
    return 4;
  }

  @Override
  public byte[] getEncoded() {
    return octets;
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    return (first ? indent : "") + "OCTET STRING " + HexUtils.encode(octets);
  }
}
