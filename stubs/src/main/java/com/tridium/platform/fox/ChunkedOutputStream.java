// Stand-in for the Niagara framework's ChunkedOutputStream: writes a byte stream down a fox circuit as length-prefixed chunks, a zero chunk ends it.
package com.tridium.platform.fox;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.tridium.fox.session.FoxCircuit;

public class ChunkedOutputStream extends OutputStream
{
  public ChunkedOutputStream(FoxCircuit circuit)
  {
    this.circuit = circuit;
    this.out = new DataOutputStream(new BufferedOutputStream(circuit.getOutputStream()));
  }

  public void write(int b) throws IOException { write(new byte[] { (byte)b }, 0, 1); }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (closed) throw new IOException("closed");
    if (len == 0) return;
    out.writeInt(len);
    out.write(b, off, len);
  }

  public void flush() throws IOException
  {
    out.flush();
    try { circuit.flush(); } catch (Exception e) { throw new IOException(e); }
  }

  public void close() throws IOException
  {
    if (closed) return;
    out.writeInt(0);
    flush();
    closed = true;
  }

  private final FoxCircuit circuit;
  private final DataOutputStream out;
  private boolean closed;
}
