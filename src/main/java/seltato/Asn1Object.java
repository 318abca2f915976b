package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Base class of all ASN.1 objects. {@link #getEncoded()} returns the contents octets,
 * {@link #getEncodedBytes()} the whole element.
 */
public abstract class Asn1Object implements Asn1Encodable {
  //contents octets of a parsed object, if it is parsed from bytes
  protected byte[] rawBytes;
  //stream a constructed object is parsed from
  protected InputStream inputStream;

  /**
   * Sets the contents octets to parse.
   */
  protected void decode(byte[] contents) throws ParseException {
    rawBytes = contents;
    inputStream = null;
  }

  /**
   * Sets the stream the contents are parsed from.
   */
  protected void read(InputStream input) {
    inputStream = input;
    rawBytes = null;
  }

  /**
   * Returns the contents octets (without identifier and length).
   */
  public abstract byte[] getEncoded();

  /**
   * Returns the universal tag number of this object.
   */
  protected int getTagNumber() {
    return 0;
  }

  public long contentLength() {
    return getEncoded().length;
  }

  /**
   * Writes identifier, length and contents.
   */
  public void encode(OutputStream stream) throws IOException {
    byte[] contents = getEncoded();
    Asn1Parser.encodeHeader(stream, getTagNumber(), false, false, contents.length);
    stream.write(contents);
  }

  public long getEncodedLength() {
    return getEncodedBytes().length;
  }

  public byte[] getEncodedBytes() {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try {
      encode(bo);
    } catch (IOException ex) {
      throw new IllegalStateException("IOException from BAOS in ASN object: " + ex.getMessage());
    }
    return bo.toByteArray();
  }

  public boolean isEndOfContents() {
    return false;
  }

  public abstract String toDisplayString(String indent, boolean first) throws ParseException;

  public String format(String indent, boolean lineBreak) throws ParseException {
    return toDisplayString(indent, lineBreak);
  }

  @Override
  public String toString() {
    try {
      return toDisplayString("", false);
    } catch (ParseException pe) {
      return getClass().getSimpleName() + ": " + pe.getMessage();
    }
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Asn1Object && Arrays.equals(getEncodedBytes(), ((Asn1Object) other).getEncodedBytes());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(getEncodedBytes());
  }
}
