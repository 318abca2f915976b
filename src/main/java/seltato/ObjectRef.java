package seltato;

/**
 * Represents an object reference. Can be either a
 * compressed or an uncompressed object reference.
 */
public class ObjectRef {

  //offset of an uncompressed object, number of the object stream of a compressed one
  private int offset,  streamNumber;
  //index in the object stream
  private int index;
  //true if the object is compressed
  private boolean compressed;
  /**
   * Only the two-argument offset constructor sets this; every other reference reports false.
   */
  private boolean free;


  /**
   * Create a new object reference to an uncompressed object
   * @param offset The offset of the object
   */
  public ObjectRef(int offset) {
    // Uncompressed references leave streamNumber and index at 0.
    this.offset = offset;
    compressed = false;
  }

  /**
   * Create a new object reference to an uncompressed object
   *
   * @param offset The offset of the uncompressed object
   * @param free true if the entry is free
   */
  public ObjectRef(int offset, boolean free) {
    this.offset = offset;
    this.free = free;
    compressed = false;
  }

  /**
   * Create a compressed object reference
   * @param streamNumber The number of the object stream
   * @param index the index in the object stream
   */
  public ObjectRef(int streamNumber, int index) {
    // Compressed references have offset 0 and are never free.
    this.streamNumber = streamNumber;
    this.index = index;
    compressed = true;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public boolean isFree() {
    return free;
  }

  /**
   * @return the offset
   */
  public int getOffset() {
    // The guards stop a caller from reading the field that does not apply to this kind of
    // reference.
    if (compressed) {
      throw new IllegalStateException("This is a compressed object's address!");
    }
    return offset;
  }

  /**
   * @return the number of the object stream
   */
  public int getStreamNumber() {
    if (!compressed) {
      throw new IllegalStateException("This is an uncompressed object's address!");
    }
    return streamNumber;
  }

  /**
   * @return the index in the object stream
   */
  public int getIndex() {
    if (!compressed) {
      throw new IllegalStateException("This is an uncompressed object's address!");
    }
    return index;
  }

  @Override
  public String toString() {
    // Compressed references print as "stream index", for example "12 3"; uncompressed ones print
    // the offset only.
    return compressed ? streamNumber + " " + index : String.valueOf(offset);
  }
}
