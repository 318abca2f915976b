/*
 * Holds a character string as its tag and raw contents, decoding the text by tag only when asked;
 * strings built from Java text use UTF8String, tag 12.
 */
package seltato;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * ASN.1 character string. A new string is written as UTF8String.
 */
public class Asn1StringValue extends Asn1Object {
  private final int tag;
  private final byte[] contents;

  public Asn1StringValue(String value) {
    this(12, value.getBytes(StandardCharsets.UTF_8));
  }

  Asn1StringValue(int tag, byte[] contents) {
    this.tag = tag;
    this.contents = contents;
  }

  /**
   * Returns the string value.
   */
  public String getValue() {
    Charset cs;
    // BMPString 0x1e is read as UTF-16BE and UniversalString 0x1c as UTF-32BE; every other tag,
    // including PrintableString and IA5String, is read as ISO-8859-1.
    switch (tag) {
      case 12: cs = StandardCharsets.UTF_8; break;
      case 0x1e: cs = StandardCharsets.UTF_16BE; break;
      case 0x1c: cs = Charset.forName("UTF-32BE"); break;
      default: cs = StandardCharsets.ISO_8859_1; break;
    }
    return new String(contents, cs);
  }

  @Override
  protected int getTagNumber() {
    return tag;
  }

  @Override
  public byte[] getEncoded() {
    return contents;
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    return (first ? indent : "") + "\"" + getValue() + "\"";
  }
}
