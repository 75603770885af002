// Stand-in for the Niagara framework's station output stream (a stand-in-only class): reads a station's output text from its host folder, optionally following what is appended later.
package com.tridium.platform.daemon;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class StationOutputStream extends InputStream
{
  StationOutputStream(DaemonHost host, String station, boolean follow, boolean updatesOnly)
  {
    this.host = host;
    this.station = station;
    this.follow = follow;
    this.pos = updatesOnly ? text().length : 0;
  }

  private byte[] text() { return host.readOutput(station).getBytes(StandardCharsets.UTF_8); }

  public int read() throws IOException
  {
    byte[] b = new byte[1];
    int n;
    while ((n = read(b, 0, 1)) == 0) Thread.yield();
    return n < 0 ? -1 : b[0] & 0xff;
  }

  /** Returns 0 when following and no new output has come yet (after a short wait). */
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (closed) return -1;
    byte[] t = text();
    if (pos >= t.length)
    {
      if (!follow) return -1;
      try { Thread.sleep(100); } catch (InterruptedException e) { throw new IOException(e); }
      return 0;
    }
    int n = Math.min(len, t.length - pos);
    System.arraycopy(t, pos, b, off, n);
    pos += n;
    return n;
  }

  public void close() { closed = true; }

  private final DaemonHost host;
  private final String station;
  private final boolean follow;
  private int pos;
  private boolean closed;
}
