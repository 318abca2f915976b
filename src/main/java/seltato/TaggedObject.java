package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Context-specific constructed object [tagNo], explicitly or implicitly tagged.
 * A parsed one holds the objects of its contents as items.
 */
public class TaggedObject extends Asn1Sequence {
  private final int tagNo;
  //the object this was built with, null if parsed
  private Asn1Object object;
  private boolean implicit;

  public TaggedObject(Asn1Object obj, int tagNo, boolean implicit) {
    super(true);
    this.object = obj;
    this.tagNo = tagNo;
    this.implicit = implicit;
    this.items.add(obj);
  }

  TaggedObject(InputStream input, long length, int tagNo) throws ParseException {
    super(input, length, true);
    this.tagNo = tagNo;
  }

  public int getTagNo() {
    return tagNo;
  }

  /**
   * Returns the tagged object: the one it was built with, or the first item of its contents.
   */
  public Asn1Object getObject() {
    if (null != object) {
      return object;
    }
    return items.isEmpty() ? null : items.get(0);
  }

  @Override
  public long contentLength() {
    if (null == object) {
      return super.contentLength();
    }
    return implicit ? object.contentLength() : object.getEncodedLength();
  }

  @Override
  public byte[] getEncoded() {
    if (null == object) {
      return super.getEncoded();
    }
    return implicit ? object.getEncoded() : object.getEncodedBytes();
  }

  @Override
  public void encode(OutputStream stream) throws IOException {
    boolean constructed = null == object || !implicit || object instanceof Asn1Sequence || object instanceof ContentInfo;
    Asn1Parser.encodeHeader(stream, tagNo, true, constructed, contentLength());
    if (null == object) {
      writeContents(stream, true);
    } else if (implicit) {
      stream.write(object.getEncoded());
    } else {
      object.encode(stream);
    }
  }

  @Override
  public String toDisplayString(String indent, boolean first) throws ParseException {
    StringBuffer sbuf = new StringBuffer();
    if (first) {
      sbuf.append(indent);
    }
    sbuf.append('[').append(tagNo).append("] ");
    if (null != object) {
      sbuf.append(object.toDisplayString(indent, false));
    } else {
      sbuf.append(super.toDisplayString(indent, false));
    }
    return sbuf.toString();
  }
}
