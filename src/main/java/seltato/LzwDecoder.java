package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Decoder for LZW compressed data as used by the PDF LZWDecode filter:
 * codes of 9 to 12 bits, most significant bit first, 256 clears the table, 257 ends the data,
 * the code width grows one code early (EarlyChange 1).
 */
public class LzwDecoder {
  private final int width;
  private final int predictor;
  private final int bitsPerComponent;

  public LzwDecoder(int width, int rows, int predictor, int bitsPerComponent) {
    this.width = width;
    this.predictor = predictor;
    this.bitsPerComponent = bitsPerComponent;
  }

  /**
   * Decodes the data into the output stream.
   * @param in LZW data
   * @param out receives the decoded bytes
   * @throws IOException on an invalid code or a write error
   */
  public void decode(byte[] in, OutputStream out) throws IOException {
    List<byte[]> table = new ArrayList<>(4096);
    byte[] prev = null;
    int codeLen = 9;
    int bitBuf = 0;
    int bitCount = 0;
    int pos = 0;
    while (true) {
      while (bitCount < codeLen && pos < in.length) {
        bitBuf = (bitBuf << 8) | (in[pos++] & 0xff);
        bitCount += 8;
      }
      if (bitCount < codeLen) {
        return;
      }
      int code = (bitBuf >> (bitCount - codeLen)) & ((1 << codeLen) - 1);
      bitCount -= codeLen;
      bitBuf &= (1 << bitCount) - 1;
      if (code == 257) {
        return;
      }
      if (code == 256 || table.isEmpty()) {
        table.clear();
        for (int i = 0; i < 258; i++) {
          table.add(new byte[] { (byte) i });
        }
        codeLen = 9;
        prev = null;
        if (code == 256) {
          continue;
        }
      }
      byte[] entry;
      if (code < table.size()) {
        entry = table.get(code);
      } else if (code == table.size() && prev != null) {
        entry = ByteArrayUtil.concat(prev, new byte[] { prev[0] });
      } else {
        throw new IOException("Invalid LZW code " + code);
      }
      out.write(entry);
      if (prev != null && table.size() < 4096) {
        table.add(ByteArrayUtil.concat(prev, new byte[] { entry[0] }));
        if (table.size() + 1 >= (1 << codeLen) && codeLen < 12) {
          codeLen++;
        }
      }
      prev = entry;
    }
  }

  /**
   * Decodes the data into the given array, undoing the predictor first.
   * @param in LZW data
   * @param out receives at most out.length decoded bytes
   */
  public void decode(byte[] in, byte[] out) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      decode(in, baos);
    } catch (IOException e) {
      Logger.logWarning("LZW decoding stopped: " + e.getMessage());
    }
    byte[] data = baos.toByteArray();
    if (this.predictor > 1) {
      Map<String, String> params = Map.of("Columns", String.valueOf(this.width), "BitsPerComponent", String.valueOf(this.bitsPerComponent));
      data = new PredictorInputStream(data, this.predictor, params).readAllBytes();
    }
    System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
  }
}
