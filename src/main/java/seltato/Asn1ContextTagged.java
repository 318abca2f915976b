package seltato;

/**
 * Context-specific primitive [tagNo] holding raw contents, [0] by default.
 */
public class Asn1ContextTagged extends Asn1TaggedBytes {

  public Asn1ContextTagged(byte[] contents, Integer tagNo) {
    super((byte) (null == tagNo ? 0 : tagNo.intValue()), contents);
  }
}
