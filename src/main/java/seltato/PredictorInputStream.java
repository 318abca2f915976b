/*
 * Decodes predictor-filtered stream data eagerly in the constructor, then serves the result as a
 * byte array stream. PNG rows carry a leading filter-type byte and TIFF rows do not; any other
 * predictor value leaves the data unchanged.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Undoes a TIFF (2) or PNG (10 and above) predictor of decoded stream data.
 * The parameters Colors, BitsPerComponent and Columns are read from the given map.
 */
public class PredictorInputStream extends ByteArrayInputStream {

  public PredictorInputStream(byte[] data, int predictor, Map<String, String> params) {
    super(undo(data, predictor, params));
  }

  private static byte[] undo(byte[] data, int predictor, Map<String, String> params) {
    int colors = param(params, "Colors", 1);
    int bpc = param(params, "BitsPerComponent", 8);
    int columns = param(params, "Columns", 1);
    // Bytes per pixel (at least one) and bytes per row. For example, Colors 3, BitsPerComponent 8
    // and Columns 100 give bpp 3 and rowLen 300, so each PNG row takes 301 input bytes.
    int bpp = Math.max(1, (colors * bpc + 7) / 8);
    int rowLen = (colors * bpc * columns + 7) / 8;
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
    if (predictor >= 10) {
      byte[] prev = new byte[rowLen];
      for (int i = 0; i < data.length; i += rowLen + 1) {
        int tag = data[i];
        int n = Math.min(rowLen, data.length - i - 1);
        byte[] row = new byte[rowLen];
        System.arraycopy(data, i + 1, row, 0, n);
        for (int j = 0; j < n; j++) {
          int left = j >= bpp ? row[j - bpp] & 0xff : 0;
          int up = prev[j] & 0xff;
          int upLeft = j >= bpp ? prev[j - bpp] & 0xff : 0;
          // Tag 1 adds the left byte, 2 the byte above, 3 their floored average and 4 the Paeth
          // choice; tag 0 and unknown tags add nothing. Bytes left of the first pixel and above
          // the first row count as zero.
          int p = tag == 1 ? left : tag == 2 ? up : tag == 3 ? (left + up) >> 1 : tag == 4 ? paeth(left, up, upLeft) : 0;
          row[j] = (byte) (row[j] + p);
        }
        out.write(row, 0, n);
        prev = row;
      }
    } else if (predictor == 2) {
      for (int i = 0; i < data.length; i += rowLen) {
        byte[] row = Arrays.copyOfRange(data, i, Math.min(i + rowLen, data.length));
        // Adds to each component the one a pixel earlier. With 8 bits and one color, the row 5, 3,
        // 2 becomes 5, 8, 10. Sums wrap modulo 2 to the power bpc because set keeps only the low
        // bits.
        for (int c = colors; c < row.length * 8 / bpc; c++) {
          set(row, c, bpc, get(row, c, bpc) + get(row, c - colors, bpc));
        }
        out.write(row, 0, row.length);
      }
    } else {
      out.write(data, 0, data.length);
    }
    return out.toByteArray();
  }

  private static int param(Map<String, String> params, String key, int def) {
    String v = params == null ? null : params.get(key);
    return v == null ? def : Integer.parseInt(v.trim());
  }

  private static int paeth(int a, int b, int c) {
    int p = a + b - c;
    int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
    return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
  }

  private static int get(byte[] row, int index, int bits) {
    int v = 0;
    for (int b = index * bits; b < (index + 1) * bits; b++) {
      v = (v << 1) | ((row[b >> 3] >> (7 - (b & 7))) & 1);
    }
    return v;
  }

  private static void set(byte[] row, int index, int bits, int v) {
    for (int b = (index + 1) * bits - 1; b >= index * bits; b--, v >>= 1) {
      row[b >> 3] = (byte) ((v & 1) != 0 ? row[b >> 3] | (0x80 >> (b & 7)) : row[b >> 3] & ~(0x80 >> (b & 7)));
    }
  }
}
