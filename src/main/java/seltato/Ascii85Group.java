/*
 * Holds one decoded ASCII85 group, up to four bytes, and whether it ends the stream.
 */
package seltato;

/**
 * Ascii85Group is used by ascii85Decode
 */
class Ascii85Group {
  byte[] data;
  boolean last;

  Ascii85Group(byte[] data, boolean last) {
    this.data = data;
    this.last = last;
  }

  public byte[] getData() {
    return this.data;
  }

  public boolean isLast() {
    return this.last;
  }
}
