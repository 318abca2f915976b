/*
 * Decodes DER and the BER forms it accepts into Asn1Object subclasses, and writes DER identifier
 * and length headers. parse wraps the bytes in a CountingInputStream, reads one object with
 * parseObject and checks that the count reached the end. SEQUENCE, SET and constructed context
 * tags hand the stream to their own classes, which read their children through parseObject again.
 * readLength reports the indefinite form as Long.MAX_VALUE, which only those constructed classes
 * may receive.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * DER/BER reader and DER header writer.
 */
public final class Asn1Parser {

  private Asn1Parser() {
  }

  /**
   * Parses one ASN.1 object that fills the whole input.
   */
  public static Asn1Object parse(byte[] data) throws ParseException {
    if (null == data) {
      throw new ParseException("No ASN.1 data to parse.", 0);
    }
    CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(data));
    Asn1Object obj;
    try {
      obj = parseObject(in);
    } catch (IOException e) {
      // The count is the offset where reading stopped, so the error points into the input.
      throw new ParseException("Cannot parse ASN.1 object: " + e.getMessage(), (int) in.getCount());
    }
    // Example: 10 input bytes holding a 6-byte object leave 4 trailing bytes and fail.
    if (in.getCount() != data.length) {
      throw new ParseException("ASN.1 object has " + (data.length - in.getCount()) + " trailing bytes.", (int) in.getCount());
    }
    return obj;
  }

  /**
   * Reads the next ASN.1 object from the stream.
   */
  public static Asn1Object parseObject(CountingInputStream in) throws IOException, ParseException {
    int identifier = readByte(in);
    // Low five bits all set means the tag number follows in extra bytes, which this reader does
    // not decode.
    if ((identifier & 0x1f) == 0x1f) {
      throw new ParseException("High tag numbers are not supported.", (int) in.getCount());
    }
    long length = readLength(in);
    boolean constructed = (identifier & 0x20) != 0;
    // 0x30 is SEQUENCE and 0x31 is SET; the boolean tells Asn1Sequence which of the two it is.
    if (identifier == 0x30 || identifier == 0x31) {
      return new Asn1Sequence(in, length, identifier == 0x30);
    }
    // Constructed context-specific tags [n] become TaggedObject, with n taken from the low five
    // bits.
    if ((identifier & 0xe0) == 0xa0) {
      return new TaggedObject(in, length, identifier & 0x1f);
    }
    if (identifier == 0x24) {
      //BER constructed OCTET STRING: join the segments
      Asn1Sequence segments = new Asn1Sequence(in, length, true);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      for (Asn1Object segment : segments) {
        // Each segment is cast to Asn1OctetString, so a segment of another type ends in a
        // ClassCastException.
        bo.write(((Asn1OctetString) segment).getOctets());
      }
      return new Asn1OctetString(bo.toByteArray());
    }
    // Only the constructed forms handled above may use the indefinite length, since a primitive
    // has no end-of-contents marker.
    if (length == Long.MAX_VALUE) {
      throw new ParseException("Indefinite length of a primitive ASN.1 object.", (int) in.getCount());
    }
    if (length > Integer.MAX_VALUE) {
      throw new ParseException("ASN.1 object too long.", (int) in.getCount());
    }
    // readNBytes returns fewer bytes at end of stream instead of throwing, hence the length check.
    byte[] contents = in.readNBytes((int) length);
    if (contents.length != length) {
      throw new EOFException("Unexpected end of ASN.1 data.");
    }
    // Other constructed identifiers, such as application tags, keep their contents unparsed.
    if (constructed) {
      return new Asn1TaggedBytes(identifier, contents);
    }
    switch (identifier) {
      case 0x02:
        // BigInteger rejects an empty array, so an empty INTEGER is reported as a ParseException
        // instead.
        if (contents.length == 0) {
          throw new ParseException("Empty INTEGER.", (int) in.getCount());
        }
        return new Asn1Integer(new BigInteger(contents));
      case 0x04:
        return new Asn1OctetString(contents);
      case 0x05:
        return new Asn1Null();
      case 0x06:
        return new AlgorithmId(contents);
      case 0x0c: case 0x12: case 0x13: case 0x14: case 0x16: case 0x1a: case 0x1c: case 0x1e:
        return new Asn1StringValue(identifier, contents);
      case 0x17: case 0x18:
        return new Asn1Time(identifier, contents);
      default:
        return new Asn1TaggedBytes(identifier, contents);
    }
  }

  /**
   * Writes an identifier and a length in DER.
   * @return the number of bytes written
   */
  public static long encodeHeader(OutputStream stream, int tagNumber, boolean contextSpecific, boolean constructed,
      long length) throws IOException {
    // Example: tag 0, context-specific and constructed gives identifier 0xA0.
    int identifier = tagNumber | (contextSpecific ? 0x80 : 0) | (constructed ? 0x20 : 0);
    stream.write(identifier);
    return 1 + encodeLength(stream, length);
  }

  /**
   * Writes a length in DER.
   * @return the number of bytes written
   */
  static int encodeLength(OutputStream stream, long length) throws IOException {
    // Lengths up to 127 take one byte; longer ones write 0x80 plus the byte count, then the bytes
    // big-endian. Example: 300 gives 82 01 2C and returns 3.
    if (length < 0x80) {
      stream.write((int) length);
      return 1;
    }
    int n = 0;
    for (long l = length; l != 0; l >>>= 8) {
      n++;
    }
    stream.write(0x80 | n);
    for (int i = n - 1; i >= 0; i--) {
      stream.write((int) (length >>> (8 * i)) & 0xff);
    }
    return n + 1;
  }

  private static int readByte(CountingInputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException("Unexpected end of ASN.1 data.");
    }
    return b;
  }

  //Long.MAX_VALUE stands for the indefinite length
  private static long readLength(CountingInputStream in) throws IOException, ParseException {
    int b = readByte(in);
    if (b < 0x80) {
      return b;
    }
    // 0x80 alone is the BER indefinite length, which an end-of-contents element closes.
    if (b == 0x80) {
      return Long.MAX_VALUE;
    }
    int n = b & 0x7f;
    // At most seven length bytes are read, so the shifted value stays positive in a long; a first
    // byte such as 0xFF is rejected.
    if (n > 7) {
      throw new ParseException("ASN.1 length too long.", (int) in.getCount());
    }
    long length = 0;
    for (int i = 0; i < n; i++) {
      length = (length << 8) | readByte(in);
    }
    return length;
  }
}
