package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

/**
 * ASN.1 Sequence or Set object.
 */
public class Asn1Sequence extends Asn1Object implements Asn1Encodable, Iterable<Asn1Object> {
  //items in the sequence
  protected Vector<Asn1Object> items;
  //if this is a sequence or a set
  protected boolean sequence;

  /**
   * The whole rawData length is the byte budget for the children. Parsing must consume exactly
   * that many bytes, or stop at an end-of-contents marker; anything else throws a ParseException.
   */
  public Asn1Sequence(byte[] rawData, boolean sequence) throws ParseException {
    decode(rawData);
    this.sequence = sequence;
    parse(rawData.length);
  }
  
  /**
   * Same as the byte-array constructor, but the children are read from the stream until the given
   * length has been consumed.
   */
  protected Asn1Sequence(InputStream input, long length, boolean sequence) throws ParseException {
    read(input);
    this.sequence = sequence;
    parse(length);
  }

  /**
   * Creates new sequence or set
   */ 
  public Asn1Sequence(boolean sequence){
    // With no raw bytes there is nothing to parse, so the item list simply starts empty.
    rawBytes = null;
    this.items = new Vector<Asn1Object>();
    this.sequence = sequence;
  }

  /**
   * Reads child objects until length bytes are consumed. An end-of-contents object ends the loop
   * early, is not stored, and skips both the length check and the release of rawBytes.
   */
  private final void parse(long length) throws ParseException{
    items = new Vector<Asn1Object>();

    InputStream cis ;
    int index = 0;

    //replace the inputstream so that the custom reader is the first in chain
    if (null == inputStream) {
      if (null == rawBytes) {
        return;
      }      
      cis = new ByteArrayInputStream(rawBytes);
    } else {
      cis = inputStream;
    }

    // The counting wrapper reports total bytes consumed, including the headers and nested content
    // of each child. This is what lets numread be compared with length.
    CountingInputStream ps = new CountingInputStream(cis);
    long numread = 0;
    try{
      while (numread < length){
        Asn1Object obj = Asn1Parser.parseObject(ps);
        //make sure we parse complete length, this way we make sure
        //the encoding is correct
        numread = ps.getCount();
        if (obj.isEndOfContents()){
          return;
        }
        this.items.addElement(obj);
        index++;
      }
    } catch (IOException e) {
      // Only logged. Execution falls through to the length check below, which throws if the read
      // stopped short.
      Logger.logMessage("IOException occured when parsing ASNSequence");
    } catch (ParseException pe) {
        Logger.logMessage("DER decoder cannot parse the " + index + "th component of ASN sequence: " + pe.getMessage());
        throw new ParseException("DER decoder cannot parse the " + index + "th component of ASN sequence: " + pe.getMessage(), index);
    } 
    
    // Both a short read and an overrun are rejected, because a child's length may run past the
    // declared end.
    if (numread != length) {
      throw new ParseException("DER decoder found encoding error in ASN sequence length.", 0);
    }    

    //not needed anymore
    rawBytes = null;
  }
  
  //true if a sorts before b (unsigned comparison of the common prefix)
  protected boolean compare(byte[] a, byte[] b){
    // Compares bytes as unsigned values over the common prefix only. For example, 0x7F sorts
    // before 0x80, where a signed comparison would reverse them. If one array is a prefix of the
    // other, the result is false, so their order is left unchanged.
    int rc = 0;
    int t1, t2;    
    int al = a.length;
    int bl = b.length;

    if (bl < al) {
      al = bl;
    }
    for (int i = 0; i < al; i++){
      t1 = (a[i] & 0xff);
      t2 = (b[i] & 0xff);
      if (t1 != t2){
        if (t1 < t2) {
          rc = -1;
        } else {
          rc = 1;
        }
        break;
      }      
    }

    return rc < 0;
  }


  @Override
  public byte[] getEncoded() {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try {
      this.encodeValue(bo);
    } catch (IOException ex) {
      throw new IllegalStateException("IOException from BAOS in ASN sequence: " + ex.getMessage());
    }
    return bo.toByteArray();
  }

  public void encodeValue(OutputStream stream) throws IOException {
    // encode all members of the sequence
    writeContents(stream, true);
  }

  /**
   * Write contents of the seqeunce to stream
   * @param stream Stream
   * @param der der flag
   * @throws IOException Exception
   */
  public void writeContents(OutputStream stream, boolean der) throws IOException {
    int num = this.items.size();
    // Only sets written as DER are reordered. Sequences, and sets written as BER, keep insertion
    // order.
    boolean sort = der &&!this.sequence;
    
    //have to sort the set if in der
    if (sort){
      byte[][] reordered = new byte[num][];
      
      int cnt = 0;
      for (Asn1Object object: this.items){
        reordered[cnt++] = object.getEncodedBytes();
      }
      
      //use a bubble sort for sorting the set
      boolean swapped = true;
      // Repeats passes until one makes no swap. Empty and single-item sets finish after one pass.
      while (swapped){
        swapped = false;
        
        for (int i = 0; i < (num - 1); i++){
          // Swaps only when the later item sorts strictly first, so equal encodings keep their
          // relative order.
          if (compare(reordered[i + 1],reordered[i])){
            byte[] temp = reordered[i + 1];
            reordered[i + 1] = reordered[i];
            reordered[i] = temp;
            swapped = true;
          }
        }
      }
      
      //write ordered
      for (int i = 0; i < num; i++) {
        stream.write(reordered[i]);
      } 
    }
    else {
      // write the sequence content without sorting for sequence or BER
      for (Asn1Object elem : this.items) {
        elem.encode(stream);
      }
    }
  }

  @Override
  public void encode(OutputStream stream) throws IOException {
    // The public encoding is always DER, so sets are sorted.
    encodeWithHeader(stream, true);
  }

  /**
   * Write sequence with header
   * @param stream Stream
   * @param der der flag
   * @throws IOException Exception
   */
  public void encodeWithHeader(OutputStream stream, boolean der) throws IOException{
    // encode the sequence header (16 = SEQUENCE, 17 = SET)
    Asn1Parser.encodeHeader(stream, this.sequence ? 16 : 17, false, true, this.contentLength());
    // encode the sequence content including the per-member header encoding
    writeContents(stream, der);
  }
  
  @Override
  public long getEncodedLength() {
    long clen = this.contentLength();
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    try {
    // The header is written to a scratch buffer only to learn its byte count.
    long len = Asn1Parser.encodeHeader(header, this.sequence ? 16 : 17, false, true, this.contentLength());
    return clen + len;
    } catch (IOException ex) {
      throw new Error("IOException in ByteArrayOutputStream: " + ex.getMessage());
    }
  }

  @Override
  public long contentLength() {
    //add the length of all members including their headers
    int contentSize = 0;
    // Each member contributes its full encoded length, header included.
    for (Asn1Object obj : this.items) {
      contentSize += obj.getEncodedLength();
    }
    return contentSize;
  }

  /**
   * Add another object to the sequence
   * @param element Object to add
   */
  public void add(Asn1Object element) {
    // Nulls are rejected here so encoding and length sums never meet a null member.
    if (null == element) {
      throw new NullPointerException("ASN.1 object to add is null.");
    }
    this.items.add(element);
  }
  
  /**
   * Insert other object into the sequence
   * @param element Object to add
   * @param index Index to insert
   */
  public void insert(Asn1Object element, int index) {
    if (null == element) {
      throw new NullPointerException("ASN.1 object to insert is null.");
    }
    // Index may be 0..size(); size() appends. Anything else makes Vector throw.
    this.items.add(index, element);
  }
  
  /**
   * Replace the object at the given index
   * 
   * @param element Object to set
   * @param index Index to replace
   */
  public void set(Asn1Object element, int index) {
    if (null == element) {
      throw new NullPointerException("ASN.1 object to replace is null.");
    }
    // Index must be 0..size()-1.
    this.items.set(index, element);
  }

  public Asn1Object get(int index){
    return this.items.get(index);
  }

  public int size(){
    return this.items.size();
  }

  @Override
  public Iterator<Asn1Object> iterator() {
    return items.iterator();
  }

  @Override
  public String toDisplayString(String indent, boolean first) throws ParseException {
    StringBuffer sbuf = new StringBuffer();
    if (first){
      sbuf.append(indent);
    }
    // Sets are marked "{set" so they can be told apart from sequences in the dump.
    sbuf.append(this.sequence ? "{\n" : "{set\n");
    String br = indent + "    ";
    for (Asn1Object it: this.items){
      sbuf.append(it.toDisplayString(br, true));
      sbuf.append('\n');
    }
    sbuf.append(indent).append("}");
    return sbuf.toString();
  }
}
