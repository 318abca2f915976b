package seltato;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that counts the bytes read through it.
 */
public class CountingInputStream extends FilterInputStream {
  private long count = 0;

  public CountingInputStream(InputStream in) {
    super(in);
  }

  /**
   * Returns the number of bytes read or skipped so far.
   */
  public long getCount() {
    return count;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    // -1 at the end of the stream is not counted.
    if (b >= 0) {
      count++;
    }
    return b;
  }

  /**
   * FilterInputStream.read(byte[]) delegates to this method, so those reads are counted too.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    // -1 and 0 add nothing.
    if (n > 0) {
      count += n;
    }
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = super.skip(n);
    count += skipped;
    return skipped;
  }
}
