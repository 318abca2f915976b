/*
 * Represents NULL with tag 5 and empty contents, so the element encodes as the two bytes 05 00.
 */
package seltato;

/**
 * ASN.1 NULL.
 */
public class Asn1Null extends Asn1Object {

  public Asn1Null() {
  }

  @Override
  protected int getTagNumber() {
    return 5;
  }

  @Override
  public byte[] getEncoded() {
    return new byte[0];
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    return (first ? indent : "") + "NULL";
  }
}
