// Stand-in for the Niagara framework's ConsoleInputStream: decodes console output sent as 4-byte-length frames (an empty frame = still alive, no data).
package com.tridium.platform.daemon;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ConsoleInputStream extends InputStream
{
  public static InputStream make(InputStream in) { return new ConsoleInputStream(in); }

  private ConsoleInputStream(InputStream in) { this.in = new DataInputStream(in); }

  public int read() throws IOException
  {
    byte[] b = new byte[1];
    int n;
    while ((n = read(b, 0, 1)) == 0) {}
    return n < 0 ? -1 : b[0] & 0xff;
  }

  /** Returns 0 for a keep-alive frame, -1 when the sender ended. */
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (left == 0)
    {
      try { left = in.readInt(); }
      catch (EOFException e) { return -1; }
      if (left == 0) return 0;
    }
    int n = in.read(b, off, Math.min(len, left));
    if (n < 0) return -1;
    left -= n;
    return n;
  }

  public void close() throws IOException { in.close(); }

  private final DataInputStream in;
  private int left;
}
