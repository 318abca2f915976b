package seltato;

/**
 * Represents an object reference. Can be either a
 * compressed or an uncompressed object reference.
 */
public class ObjectRef {

  //object number or offset 
  private int objectNumber,  offset;
  //gen number
  private int generation;
  //true if the object is compressed
  private boolean compressed;
  private boolean flag;


  /**
   * Create a new object reference to an uncompressed object
   * @param objectNumber The object number of the object reference
   */
  public ObjectRef(int objectNumber) {
    this.objectNumber = objectNumber;
    compressed = false;
  }

  /**
   * Create a new object reference to an uncompressed object
   *
   * @param objectNumber The object number of the uncompressed object reference
   * @param flag The flag of the uncompressed object reference
   */
  public ObjectRef(int objectNumber, boolean flag) {
    this.objectNumber = objectNumber;
    this.flag = flag;
    compressed = false;
  }

  /**
   * Create a compressed object reference
   * @param offset The offset
   * @param generation the generation number. 
   */
  public ObjectRef(int offset, int generation) {
    this.offset = offset;
    this.generation = generation;
    compressed = true;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public boolean getFlag() {
    return flag;
  }

  /**
   * @return the objectNumber
   */
  public int getObjectNumber() {
    if (compressed) {
      throw new IllegalStateException("This is a compressed object's address!");
    }
    return objectNumber;
  }

  /**
   * @return the offset
   */
  public int getOffset() {
    if (!compressed) {
      throw new IllegalStateException("This is an uncompressed object's address!");
    }
    return offset;
  }

  /**
   * @return the generation
   */
  public int getGeneration() {
    if (!compressed) {
      throw new IllegalStateException("This is an uncompressed object's address!");
    }
    return generation;
  }

  @Override
  public String toString() {
    return compressed ? offset + " " + generation : String.valueOf(objectNumber);
  }
}
