/*
 * Holds an INTEGER as a BigInteger whose two's-complement bytes are the contents octets.
 */
package seltato;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER.
 */
public class Asn1Integer extends Asn1Object {
  private final BigInteger value;

  public Asn1Integer(BigInteger value) {
    this.value = value;
  }

  public BigInteger getValue() {
    return value;
  }

  @Override
  protected int getTagNumber() {
    return 2;
  }

  @Override
  public byte[] getEncoded() {
    return value.toByteArray();
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    // Values under 64 bits print in decimal, such as 255 as INTEGER 255; larger values, such as
    // long serial numbers, print as 0x and hex digits.
    String text = value.bitLength() < 64 ? value.toString() : "0x" + value.toString(16);
    return (first ? indent : "") + "INTEGER " + text;
  }
}
