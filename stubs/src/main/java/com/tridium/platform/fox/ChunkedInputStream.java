// Stand-in for the Niagara framework's ChunkedInputStream: reads the length-prefixed chunks a ChunkedOutputStream wrote to a fox circuit.
package com.tridium.platform.fox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.tridium.fox.session.FoxCircuit;

public class ChunkedInputStream extends InputStream
{
  public ChunkedInputStream(FoxCircuit circuit) { this.in = new DataInputStream(circuit.getInputStream()); }

  public int read() throws IOException
  {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0) return 0;
    while (left == 0)
    {
      if (eof) return -1;
      left = in.readInt();
      if (left == 0) { eof = true; return -1; }
    }
    int n = in.read(b, off, Math.min(len, left));
    if (n < 0) throw new IOException("circuit ended inside a chunk");
    left -= n;
    return n;
  }

  private final DataInputStream in;
  private int left;
  private boolean eof;
}
