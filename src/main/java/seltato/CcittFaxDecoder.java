package seltato;

import org.apache.commons.imaging.ImagingException;
import org.apache.commons.imaging.formats.tiff.itu_t4.T4AndT6Compression;

/**
 * Decodes CCITT fax data (Group 3 one- and two-dimensional, Group 4) with commons-imaging.
 * The encoding codes: 4 = Group 4 (K &lt; 0), 2 = Group 3 2-D (K &gt; 0), 3 = Group 3 1-D (K = 0).
 * The fill order: 1 = most significant bit first, 2 = least significant bit first.
 */
public class CcittFaxDecoder {
  private final int columns;
  private final int rows;
  private final int fillOrder;
  private final int encoding;

  public CcittFaxDecoder(int columns, int rows, int fillOrder, int encoding) {
    this.columns = columns;
    this.rows = rows;
    this.fillOrder = fillOrder;
    this.encoding = encoding;
  }

  /**
   * Decodes the data; 1 bits are black. At most out.length bytes are copied.
   * @param in the encoded data
   * @param out receives the decoded rows
   * @throws ImagingException if the data cannot be decoded
   */
  public void decode(byte[] in, byte[] out) throws ImagingException {
    byte[] result;
    if (this.fillOrder == 2) {
      in = in.clone();
      for (int i = 0; i < in.length; i++) {
        // Integer.reverse reverses all 32 bits, so the byte's bits land in the top eight and are
        // shifted back. For example, 0x01 becomes 0x80.
        in[i] = (byte) (Integer.reverse(in[i]) >>> 24);
      }
    }
    if (this.encoding == 4) {
      result = T4AndT6Compression.decompressT6(in, this.columns, this.rows);
    } else if (this.encoding == 2) {
      result = T4AndT6Compression.decompressT4_2D(in, this.columns, this.rows, true);
    } else {
      result = T4AndT6Compression.decompressT4_1D(in, this.columns, this.rows, true);
    }
    // A shorter result leaves the rest of out unchanged, and a longer one is cut off.
    System.arraycopy(result, 0, out, 0, Math.min(result.length, out.length));
  }
}
