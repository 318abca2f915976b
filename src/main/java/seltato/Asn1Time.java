/*
 * Converts between Date and UTCTime or GeneralizedTime contents. The parsing constructor accepts
 * only UTC times ending in Z, with optional seconds and fraction, and keeps the original bytes so
 * that getEncoded returns them unchanged. A time built from a Date is formatted to whole seconds
 * on each call.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ASN.1 UTCTime or GeneralizedTime.
 */
public class Asn1Time extends Asn1Object {
  private final boolean generalized;
  private final Date date;
  //contents as parsed, kept so that the object re-encodes unchanged
  private byte[] contents;

  public Asn1Time(Date date, boolean generalized) {
    this.date = date;
    this.generalized = generalized;
  }

  Asn1Time(int tag, byte[] contents) throws ParseException {
    this.generalized = tag == 0x18;
    this.contents = contents;
    String text = new String(contents, StandardCharsets.ISO_8859_1);
    if (!text.endsWith("Z")) {
      throw new ParseException("Time without Z: " + text, 0);
    }
    text = text.substring(0, text.length() - 1);
    String millis = "000";
    int dot = text.indexOf('.');
    if (dot < 0) {
      dot = text.indexOf(',');
    }
    if (dot >= 0) {
      // The fraction is padded or cut to three digits: .5 gives 500 ms, .123456 gives 123.
      millis = (text.substring(dot + 1) + "000").substring(0, 3);
      text = text.substring(0, dot);
    }
    int dateLength = generalized ? 8 : 6;
    // Seconds may be missing: a UTCTime with 10 digits before Z gets 00 appended to reach 12.
    if (text.length() == dateLength + 4) {
      text += "00";
    }
    SimpleDateFormat format = new SimpleDateFormat(generalized ? "yyyyMMddHHmmssSSS" : "yyMMddHHmmssSSS");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    format.setLenient(false);
    if (!generalized) {
      //UTCTime: 50-99 means 19xx, 00-49 means 20xx
      format.set2DigitYearStart(new Date(-631152000000L));
    }
    // After padding, the text must be exactly the date digits plus HHmmss, 12 for UTCTime and 14
    // for GeneralizedTime, and all of it digits.
    if (text.length() != dateLength + 6 || !(text + millis).matches("\\d+")) {
      throw new ParseException("Invalid time: " + new String(contents, StandardCharsets.ISO_8859_1), 0);
    }
    this.date = format.parse(text + millis);
  }

  public Date getDate() {
    return date;
  }

  @Override
  protected int getTagNumber() {
    return generalized ? 0x18 : 0x17;
  }

  @Override
  public byte[] getEncoded() {
    if (null != contents) {
      return contents;
    }
    // A new time drops its milliseconds, so parsing this encoding again gives a Date rounded down
    // to the second.
    SimpleDateFormat format = new SimpleDateFormat(generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date).getBytes(StandardCharsets.ISO_8859_1);
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    return (first ? indent : "") + (generalized ? "GeneralizedTime " : "UTCTime ") + date;
  }
}
