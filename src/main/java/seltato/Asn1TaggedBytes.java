package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 object kept as identifier and contents octets: a context-specific primitive [n],
 * or a parsed type without its own class (BOOLEAN, BIT STRING, ENUMERATED...).
 * Identifier 0 without contents is the end-of-contents marker of BER.
 */
public class Asn1TaggedBytes extends Asn1Object {
  private final int identifier;
  private final byte[] contents;

  /**
   * Creates a context-specific primitive [tagNo].
   */
  public Asn1TaggedBytes(byte tagNo, byte[] contents) {
    this(0x80 | (tagNo & 0x1f), contents);
  }

  Asn1TaggedBytes(int identifier, byte[] contents) {
    this.identifier = identifier;
    this.contents = contents;
  }

  public int getTagNo() {
    return identifier & 0x1f;
  }

  int getIdentifier() {
    return identifier;
  }

  @Override
  public boolean isEndOfContents() {
    return identifier == 0 && contents.length == 0;
  }

  @Override
  public byte[] getEncoded() {
    return contents;
  }

  @Override
  public void encode(OutputStream stream) throws IOException {
    if (isEndOfContents()) {
      return;
    }
    stream.write(identifier);
    Asn1Parser.encodeLength(stream, contents.length);
    stream.write(contents);
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    String text;
    switch (identifier) {
      case 0x01: text = "BOOLEAN " + (contents.length > 0 && contents[0] != 0); break;
      case 0x03: text = "BIT STRING " + HexUtils.encode(contents); break;
      case 0x0a: text = "ENUMERATED " + new java.math.BigInteger(contents); break;
      default:
        text = ((identifier & 0xc0) == 0x80 ? "[" + getTagNo() + "] " : "[tag 0x" + Integer.toHexString(identifier) + "] ")
            + HexUtils.encode(contents);
    }
    return (first ? indent : "") + text;
  }
}
